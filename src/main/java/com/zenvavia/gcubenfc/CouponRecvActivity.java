/*
 * Shows a 25-slot stamp board whose lit slots follow a coupon count kept in a local database, and
 * changes that count from data read off an NFC tag. On creation every stored row with a positive
 * count is loaded into mSmartCoupon, and the first N stamp buttons are enabled. On resume with a
 * held tag, and on each new NFC intent, NfcExchageFunction is tried up to three times. Each try
 * reads the header pages, checks marker bytes, reads a payload, writes an updated header page back
 * and passes the parsed coupon bytes to SetCouponChange. SetCouponChange either adds coupons, in
 * memory and as a new row, or uses them, in memory and by lowering row counts, then redraws the
 * stamps.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

public class CouponRecvActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * One button per stamp slot; slot i is enabled when i is below the coupon count, so counts
     * above 25 light every slot.
     */
    ImageButton[] mMainStamp = null;
    TextView mTextViewMessage = null;
    
    /**
     * In-memory coupon totals, filled from the database in onCreate and changed by
     * SetCouponChange; the constructor argument is passed through unchanged.
     */
    public SmartCoupon mSmartCoupon = new SmartCoupon("SAM4S");
    private int coupon_stamped = 0;
    ImageView nfcWavesImg;
    
    /**
     * Gates onNewIntent; it starts true and nothing in this class clears it.
     */
    boolean bNfcOperation = true;
    boolean bRequested = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_couponrecv);

        Prepare_Nfc_Intent();
        
        mTextViewMessage = (TextView)findViewById(R.id.textViewMessage);

        nfcWavesImg = (ImageView)findViewById(R.id.imageView_main);
        nfcWavesImg.setOnClickListener(this);
        
        mMainStamp = new ImageButton[25];
        mMainStamp[0] = (ImageButton)findViewById(R.id.ib_mainmenu01);
        mMainStamp[1] = (ImageButton)findViewById(R.id.ib_mainmenu02);
        mMainStamp[2] = (ImageButton)findViewById(R.id.ib_mainmenu03);
        mMainStamp[3] = (ImageButton)findViewById(R.id.ib_mainmenu04);
        mMainStamp[4] = (ImageButton)findViewById(R.id.ib_mainmenu05);
        mMainStamp[5] = (ImageButton)findViewById(R.id.ib_mainmenu06);
        mMainStamp[6] = (ImageButton)findViewById(R.id.ib_mainmenu07);
        mMainStamp[7] = (ImageButton)findViewById(R.id.ib_mainmenu08);
        mMainStamp[8] = (ImageButton)findViewById(R.id.ib_mainmenu09);
        mMainStamp[9] = (ImageButton)findViewById(R.id.ib_mainmenu10);
        
        mMainStamp[10] = (ImageButton)findViewById(R.id.ib_mainmenu11);
        mMainStamp[11] = (ImageButton)findViewById(R.id.ib_mainmenu12);
        mMainStamp[12] = (ImageButton)findViewById(R.id.ib_mainmenu13);
        mMainStamp[13] = (ImageButton)findViewById(R.id.ib_mainmenu14);
        mMainStamp[14] = (ImageButton)findViewById(R.id.ib_mainmenu15);
        mMainStamp[15] = (ImageButton)findViewById(R.id.ib_mainmenu16);
        mMainStamp[16] = (ImageButton)findViewById(R.id.ib_mainmenu17);
        mMainStamp[17] = (ImageButton)findViewById(R.id.ib_mainmenu18);
        mMainStamp[18] = (ImageButton)findViewById(R.id.ib_mainmenu19);
        mMainStamp[19] = (ImageButton)findViewById(R.id.ib_mainmenu20);
        
        mMainStamp[20] = (ImageButton)findViewById(R.id.ib_mainmenu21);
        mMainStamp[21] = (ImageButton)findViewById(R.id.ib_mainmenu22);
        mMainStamp[22] = (ImageButton)findViewById(R.id.ib_mainmenu23);
        mMainStamp[23] = (ImageButton)findViewById(R.id.ib_mainmenu24);
        mMainStamp[24] = (ImageButton)findViewById(R.id.ib_mainmenu25);
        
        // 저장된 쿠폰 DB 에서 읽어오기
        CountCouponDB();
        // Must be read after CountCouponDB has filled mSmartCoupon, or every slot would stay
        // disabled.
        coupon_stamped = mSmartCoupon.GetCouponCount();
        
        for(int i = 0 ; i < 25;i++){
            if(i < coupon_stamped)
                mMainStamp[i].setEnabled(true);
            else
            	mMainStamp[i].setEnabled(false);
        }
        
        setMenuListener();
    }
    
    ////////////////////////////////////////////////
    //NFC Operation.
    ///////////////////////////////////////////////
    @Override
    protected void onResume()
    {
        super.onResume();

        // mtag is inherited and may hold a tag from the intent that opened this screen; after
        // three failed attempts it is dropped so a later resume does not retry it.
        if (mtag != null) 
        {
        	boolean result;
        	
        	result = NfcExchageFunction();
        	if(!result)
        		result = NfcExchageFunction();
        	
        	if(!result)
        		result = NfcExchageFunction();
            
        	if(!result)
        		mtag = null;
        }
    }
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
        // Same three-attempt retry as onResume but not gated on mtag; a failed page read inside
        // NfcExchageFunction clears mtag itself.
        if (bNfcOperation)
        {
        	boolean result;
        	
        	result = NfcExchageFunction();
        	if(!result)
        		result = NfcExchageFunction();
        	
        	if(!result)
        		result = NfcExchageFunction();
            
        	if(!result)
        		mtag = null;
        }
	}
    
	@Override
	public void onDestroy() 
	{
		// Each database method closes its own helper, so this only closes one left assigned when
		// such a method did not reach its close call.
		if ( mDbOpenHelper != null )
        {
			mDbOpenHelper.close();
			mDbOpenHelper = null;
        }
		
		super.onDestroy();
	}
	
    @Override
    public void onClick(View v)
    {
    	// The id is read but not used, so a tap on the waves image has no effect.
    	v.getId();
    }
    
 	/**
 	 * Shared by all three database methods; each assigns a fresh helper and resets this field to
 	 * null after closing it.
 	 */
 	private CouponDbOpenHelper mDbOpenHelper;
 	private Cursor mCursor;
     // coupondb 에서 저장된 쿠폰 읽어오기
 	public void CountCouponDB()
 	{
    	// Rebuilds the in-memory totals from every stored row. Rows that ReduceCouponDB brought to
    	// zero remain in the table and are skipped below; rows with counts 3, 0 and 2 give two
    	// SaveCoupon calls, for 3 and 2.
    	mDbOpenHelper = new CouponDbOpenHelper(this);
		mDbOpenHelper.open();
		int CouponCount;
		String StoreNumber;
		int CouponNumber;
		String Coupondate;

		mCursor = null;
		mCursor = mDbOpenHelper.getAllColumns();
		while (mCursor.moveToNext()) 
		{
			CouponCount = mCursor.getInt(mCursor.getColumnIndex("CouponCount"));
			StoreNumber = mCursor.getString(mCursor.getColumnIndex("StoreNumber"));
			CouponNumber = mCursor.getInt(mCursor.getColumnIndex("CouponNumber"));
			Coupondate = mCursor.getString(mCursor.getColumnIndex("Coupondate"));
	    	
			if(CouponCount > 0)
			{
				mSmartCoupon.SaveCoupon(CouponCount, StoreNumber, CouponNumber, Coupondate);
			}
		}
		mCursor.close();
		mDbOpenHelper.close();
		mDbOpenHelper = null;
	}
    
    // 사용한 쿠폰 수만큼 DB 의 쿠폰 수 차감
    void ReduceCouponDB(int count)
    {
    	int coupon_temp;
		int dbCount;
		
    	// A zero or negative request leaves the database untouched. Otherwise the deduction is
    	// spread over rows in cursor order, emptying each row before moving on.
    	if(count < 1) return;
    	
    	mDbOpenHelper = new CouponDbOpenHelper(this);
		mDbOpenHelper.open();
		int CouponCount;
		String StoreNumber;
		int CouponNumber;
		String Coupondate;

		coupon_temp = count;
		
		mCursor = null;
		mCursor = mDbOpenHelper.getAllColumns();
		while (mCursor.moveToNext()) 
		{
			// Column 0 is taken as the row id handed to updateColumn.
			int id = mCursor.getInt(0);
			CouponCount = mCursor.getInt(mCursor.getColumnIndex("CouponCount"));
			StoreNumber = mCursor.getString(mCursor.getColumnIndex("StoreNumber"));
			CouponNumber = mCursor.getInt(mCursor.getColumnIndex("CouponNumber"));
			Coupondate = mCursor.getString(mCursor.getColumnIndex("Coupondate"));
	    	
			// The count before deduction is kept, because the remaining request must shrink by
			// what the row actually held.
			dbCount = CouponCount;
			
			if(CouponCount == 0)
				continue;
			
			// Example: a request of 5 over rows holding 3 and 4 sets the first row to 0 with 2
			// left, then the second row to 2, and the loop stops.
			if(CouponCount > coupon_temp)
				CouponCount -= coupon_temp;
			else
				CouponCount = 0;
			
			mDbOpenHelper.updateColumn(id, StoreNumber, CouponNumber, Coupondate, CouponCount);
			if(dbCount > coupon_temp)
				coupon_temp = 0;
			else
				coupon_temp -= dbCount;
			
			// If the rows hold less than requested, the loop ends when the cursor does and the
			// remainder is not applied anywhere.
			if(coupon_temp < 1)
				break;
		}
		
		mCursor.close();
		mDbOpenHelper.close();
		mDbOpenHelper = null;
    }
    
    private void UpdateCouponDisplay()
    {
    	// Called after every add or use so the stamp buttons match mSmartCoupon.
    	coupon_stamped = mSmartCoupon.GetCouponCount();
    	
    	for(int ii = 0 ; ii < 25;ii++)
    	{
    		if(ii < coupon_stamped)
    			mMainStamp[ii].setEnabled(true);
    		else
    			mMainStamp[ii].setEnabled(false);
    	}
    }
    
    public void SetCouponChange(byte[] coupon)
    {
    	int count, couponNumber;
    	String storeNumber, couponDate;
    	
    	// Byte 0 must be 'S' and byte 4 'A'; byte 1 chooses between '0' (add) and '1' (use), and
    	// byte 3 is the count. The add branch needs 23 bytes because it reads up to index 22.
    	if(coupon.length < 18)	return;
    	
    	if(coupon[0] != 'S' || coupon[4] != 'A') return;
    	
    	if(coupon[1] == '0')
    	{
    		if(coupon.length < 23)	return;
        	
    		// Bytes 9 and 14 must hold 'N' and 'D' before any field is taken.
    		if(coupon[9] != 'N' || coupon[14] != 'D') return;
    		
        	count = coupon[3] & 0xFF;
    		// Arrays.toString stores the text form, for example "[1, 2, 3, 4]", and this same
    		// string goes to memory and to the database.
    		storeNumber = Arrays.toString(PayloadUtil.SubBytes(coupon, 5, 4));	// 매장정보 : 4byte, 5 ~ 8번지
    		// Low byte first: bytes 0x34 and 0x12 give 0x1234, which is 4660.
    		couponNumber = (coupon[10] & 0xFF) + ((coupon[11] & 0xFF) * 0x100);	// 쿠폰 번호 : 10 ~ 11번지
    		couponDate = Arrays.toString(PayloadUtil.SubBytes(coupon, 15, 8));	// 발행일시 : 15 ~ 22번지
    		
    		// A zero count stores nothing but still redraws.
    		if(count > 0)
    		{
    			mSmartCoupon.SaveCoupon(count, storeNumber, couponNumber, couponDate);
    			
    			// 데이터 베이스에 저장하기
    			mDbOpenHelper = new CouponDbOpenHelper(this);
    			mDbOpenHelper.open();
    			mDbOpenHelper.insertColumn(storeNumber, couponNumber, couponDate, count);
    			mDbOpenHelper.close();
    			mDbOpenHelper = null;
    		}
    		
    		UpdateCouponDisplay();
    	}
    	else if(coupon[1] == '1')
    	{
    		if(coupon[9] != 'N' || coupon[14] != 'D') return;
    		
    		// count keeps the sign-extended byte, so each use masks it with 0xFF; 255 means use
    		// every coupon currently held.
    		count = coupon[3];
    		if((count & 0xFF) == 255)
    		{
    			int numItems=mSmartCoupon.GetCouponCount();
    			mSmartCoupon.UseCoupon(numItems);
    			ReduceCouponDB(numItems);
    		}
    		else
    		{
    			// A request above the held total is ignored, not partly applied: holding 3 and
    			// asking for 5 changes nothing.
    			if((count & 0xFF) <= mSmartCoupon.GetCouponCount())
    			{
    				mSmartCoupon.UseCoupon(count & 0xFF);
    				ReduceCouponDB(count & 0xFF);
    			}
    		}
    		
    		UpdateCouponDisplay();	    		
    	}    	
    }
    
    boolean NfcExchageFunction() 
    {
    	boolean ret = false;
    	byte[] header;
    	NfcPageData nfcRead;
    	
    	// Bytes 24 to 27 of the returned page data hold two letter/counter pairs that decide
    	// whether a payload is read.
    	nfcRead = NfcExchageRD(0, 3);
		if(nfcRead == null || nfcRead.getStatus() != 0)
		{
			mtag = null;
			return ret;
		}
		
		header = nfcRead.getNfcPageData();
		
		byte headerType = 0x00;
		
		// Accepted only if bytes 24 and 26 are each 'Y' or 'N' and differ, and bytes 25 and 27
		// differ with a wrapped gap below 4. With 25 = 0xFE and 27 = 0x01 the signed values -2 and
		// 1 give (1 + 2 + 256) & 0xFF = 3, so it is accepted.
		if(header[24] == 'Y' || header[24] == 'N')
		{
			if((header[26] == 'Y' || header[26] == 'N') && header[24] != header[26])
			{
				if(header[25] != header[27])
				{
					if(((header[27] - header[25] + 256) & 0xFF) < 4)
						headerType = 0x60;
					else
						headerType = (byte)0x80;	// 오류
				}
			}
		}
		
		if(headerType == 0x60)
		{
			NfcPageData Nfcext = NfcExchagePayloadRead(10);
			
			if(Nfcext == null || Nfcext.getStatus() != 0)
			{
				mtag = null;
				return ret;
			}
			
			byte[] ext = Nfcext.getNfcPageData();
			// Only a payload starting with 0xE0 is acted on; otherwise ret stays false and the
			// caller tries again.
			if(ext[0] == (byte)0xE0)
			{
				// The header page is rewritten, using ext[1], before the coupon bytes are applied,
				// so the tag is updated even if SetCouponChange then rejects the data.
				byte[] headPage = PayloadUtil.UpdateServiceFlag((byte)0x60, ext[1], header);
				NfcExchageWR(2, headPage, null);
				
				// Coupon bytes start at offset 4 of the payload, and getLength bounds the parse.
				byte[] txdata = PayloadUtil.ParseCouponData(Nfcext.getNfcPageData(), 4, Nfcext.getLength());
				SetCouponChange(txdata);
				// True ends the callers' retries once the payload was accepted, whatever
				// SetCouponChange did with it.
				ret = true;
			}
		}
		
		return ret;
    }
    
}
