/*
 * Lets the user view and edit a Bluetooth printer's address, name and PIN, which are read from a
 * semicolon-marked info string. Changed name or PIN values are handed to BluetoothCreateActivity;
 * otherwise the code pairs with the device and sends a sample receipt. onCreate parses the string
 * into fields and registers a broadcast receiver, and onClick validates the address and mode
 * before requesting the adapter be enabled, starting a bond, or offering a test print. Enabling
 * and bonding finish asynchronously, so the receiver pairs when the adapter turns on, offers the
 * test print once bonding completes, and supplies the PIN on pairing requests. The print itself
 * runs on ConnectThread, and the static bThreadRunning flag is checked before another print is
 * started.
 */
package com.zenvavia.gcubenfc;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Each Bluetooth step ends either in a dialog, in another activity or system screen, or in a
 * broadcast that mReceiver handles later, so the flow is spread across onClick and the receiver.
 */
public class BluetoothActivity extends BaseActivity implements View.OnClickListener {

    ImageView mCreate = null;
    /**
     * Editable values shown in the form; ParseResponse fills them and onClick overwrites name, PIN
     * and address from the edit texts.
     */
    String mBLuetoothName = "";

    String mBLuetoothAddress = "";
    String mBLuetoothPin = "";
    String mBLuetoothMode = "";					//M : Master, S : Slave
    String mBLuetoothBonded = "";					//0000 : Not Bonded
    /**
     * Snapshot of the parsed name and PIN, compared in onClick to detect whether the user edited
     * them.
     */
    String mCurrentBLuetoothName = "";
    String mCurrentBLuetoothPin = "";
    /**
     * Static, so it is shared between the UI thread and ConnectThread; run sets it while working
     * and every exit path of run clears it.
     */
    static boolean	bThreadRunning = false;
    /**
     * Recomputed on each onResume, and only consulted on Android 12 and later.
     */
    static boolean	bBluetoothPermisionGranted = false;

    EditText meditTextAddr = null;
    EditText meditTextname = null;
    EditText meditTextPin = null;
    EditText meditTextMode = null;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Service UUID passed to every RFCOMM socket created by ConnectThread.
     */
    private UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    ConnectThread mConnectThread;

    private ArrayList<BluetoothDevice> mDeviceList;
    private Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        mContext = this;
        Prepare_Nfc_Intent();
        mCreate = (ImageView)findViewById(R.id.imageView_Create);
        mCreate.setOnClickListener(this);

        // Fields must be parsed before the edit texts are filled below, or the form would show
        // empty strings.
        String result = BluetoothCheckActivity.getBuletoothInfo( );
        ParseResponse( result );

        meditTextAddr = (EditText)findViewById(R.id.editTextAddr);
        meditTextname = (EditText)findViewById(R.id.editTextname);
        meditTextPin = (EditText)findViewById(R.id.editTextPin);
        meditTextMode = (EditText)findViewById(R.id.editTextMode);
        meditTextAddr.setText(mBLuetoothAddress);
        meditTextname.setText(mBLuetoothName);
        meditTextPin.setText(mBLuetoothPin);
        meditTextMode.setText(mBLuetoothMode);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered here and unregistered in onDestroy, so broadcasts are received for the whole
        // life of the activity.
        registerReceiver(mReceiver, filter);

        setMenuListener();
    }

    @Override
    protected void onResume() {
        // Below Android 12 the flag stays false, which is harmless because onClick only checks it
        // on Android 12 and later.
        bBluetoothPermisionGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Both runtime permissions must be granted; if either is missing the flag stays false
            // and onClick shows a toast instead of doing Bluetooth work.
            if ( checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED ) bBluetoothPermisionGranted = true;
            else bBluetoothPermisionGranted = false;
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    //인터페이스 View.OnClickListener 를 구현하게 되면 발생하며 버튼이 클릭되었을때 호출되는 callback 함수
    @Override
    public void onClick(View v) {
        // Bit flags combined in create; for example an edited name with an unchanged PIN gives
        // create = 0x01, and only extBluetoothName is put on the intent.
        final int createBluetoothName = 0x01;
        final int createBluetoothPin = 0x10;
        int create = 0;
        switch (v.getId()) {
            case R.id.imageView_Create:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !bBluetoothPermisionGranted ) {
                    Toast.makeText(this, getString(R.string.text_bluetooth_permission), Toast.LENGTH_LONG).show();
                    return;
                }
                mBLuetoothPin = meditTextPin.getText().toString( );
                mBLuetoothName = meditTextname.getText().toString( );
                // An empty field or one equal to the parsed value counts as unchanged.
                if ( !mBLuetoothName.equals( mCurrentBLuetoothName ) && !mBLuetoothName.isEmpty() ) {
                    create |= createBluetoothName;
                }
                if ( !mBLuetoothPin.equals( mCurrentBLuetoothPin ) && !mBLuetoothPin.isEmpty() ) {
                    create |= createBluetoothPin;
                }
                // A "+" in either field cancels both updates, so create becomes 0 and the code
                // falls through to the pairing path.
                if ( mBLuetoothName.contains( "+" ) || mBLuetoothPin.contains( "+" ) ) {
                    create &= ~createBluetoothName;
                    create &= ~createBluetoothPin;
                }

                if (create != 0) {
                    Intent intent = new Intent(BluetoothActivity.this, BluetoothCreateActivity.class);
					if ( (create & createBluetoothName) == createBluetoothName ) {
						// Create bluetooth name Tag
						intent.putExtra("extBluetoothName", mBLuetoothName);
						Log.d("meditTextname", mBLuetoothName );
					}
					if ( (create & createBluetoothPin) == createBluetoothPin ) {
						// Create bluetooth pin Tag
						intent.putExtra("extBluetoothPin", mBLuetoothPin);
						Log.d("meditTextPin", "PIN changed" );
					}
                    // The break skips all pairing and printing below; they only run when neither
                    // value needs writing.
                    startActivity(intent);
                    break;
                }
				// The parsed address takes priority and the edit text is read only when parsing
				// produced none.
				if ( mBLuetoothAddress.isEmpty() ) {
					mBLuetoothAddress = meditTextAddr.getText().toString();
					if ( mBLuetoothAddress.isEmpty() == true ) {
						GcubeDialog gcubedlg = new GcubeDialog(BluetoothActivity.this, getString(R.string.text_no_bluetooth_addr), getString(R.string.text_enter_bluetooth_addr));
						gcubedlg.show();
						return;
					}
				}
				// The address must read "XX:XX:XX:XX:XX:XX" in upper-case hex.
				if ( !BluetoothAdapter.checkBluetoothAddress(mBLuetoothAddress) ) {
					// The retry re-reads the edit text upper-cased, so a lower-case address typed
					// by the user is still accepted.
					mBLuetoothAddress = meditTextAddr.getText().toString().toUpperCase();
					if ( !BluetoothAdapter.checkBluetoothAddress(mBLuetoothAddress) ) {
						GcubeDialog gcubedlg = new GcubeDialog(BluetoothActivity.this, getString(R.string.text_invalid_bluetooth_addr), getString(R.string.text_enter_correct_addr));
						gcubedlg.show();
						return;
					}
				}
				// Stops when the parsed bonded field shows the printer is already bonded to some
				// device.
				if ( IsBondedAddress() == true ) {
					GcubeDialog gcubedlg = new GcubeDialog(BluetoothActivity.this, getString(R.string.text_already_bond), getString(R.string.text_reset_by_util));
					gcubedlg.show();
					return;
				}
				if ( IsMasterMode() == true ) {
					GcubeDialog gcubedlg = new GcubeDialog(BluetoothActivity.this, getString(R.string.text_master_mode), getString(R.string.text_set_slave_mode));
					gcubedlg.show();
					return;
				}
				// Check bluetooth connection
                if (mBluetoothAdapter != null) {
                    // After the user enables the adapter, the STATE_ON broadcast in mReceiver
                    // continues by pairing with the address.
                    if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1000);
                    }
                    else {
                        // An existing bond skips pairing; otherwise pairing is started and the
                        // test print is offered later by the bond-state broadcast.
                        if ( IsAlreadyBonded() == true )
                        {
                            if ( bThreadRunning == false ) CheckTestPrint();
                        } else {
                            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mBLuetoothAddress);
                            pairDevice(device);
                        }
                    }
                }
                break;
        }
    }

	/**
	 * Returns true for any non-empty bonded value except "0000-00-000000"; an empty value, meaning
	 * nothing was parsed, counts as not bonded.
	 */
	boolean IsBondedAddress()
	{
		boolean bBondedAddress = false;
		if ( !mBLuetoothBonded.isEmpty() && !mBLuetoothBonded.equals("0000-00-000000")) return true;
		return bBondedAddress;
	}

	/**
	 * Any non-empty mode other than "S" counts as master, not only "M".
	 */
	boolean IsMasterMode()
	{
		boolean IsMasterMode = false;
		if ( !mBLuetoothMode.isEmpty() && !mBLuetoothMode.equals("S")) return true;
		return IsMasterMode;
	}

    /**
     * Expects markers in the order ;A address, ;D name, ;C PIN, ;B bonded, ;R mode; each value is
     * the text between one marker and the next. The +2 offsets skip the two marker characters.
     */
    void ParseResponse( String result )
    {
        if ( result == null ) return;
        int bufOffset;
        int bufStartOffset = result.indexOf(";A");
        if ( bufStartOffset == -1 )
        {
            // ;NONE
            bufStartOffset = result.indexOf(";NONE");
            // A ";NONE" reply without ";A" leaves every field untouched, so the form keeps its
            // empty defaults.
            if ( bufStartOffset >= 0 ) return;
            // With no ";A", the first semicolon is used as the start, and the +2 skips it plus the
            // following character.
            bufStartOffset = result.indexOf(";");
            if ( bufStartOffset == -1 ) return;
        }
        // Address between ;A and ;D, reformatted as XX:XX:XX:XX:XX:XX
        mBLuetoothAddress = "";
        bufOffset = result.indexOf(";D");
        mBLuetoothAddress = result.substring( bufStartOffset + 2, bufOffset);
        byte[ ] byte_arr = mBLuetoothAddress.getBytes( );
        StringBuilder builder = new StringBuilder();
        int nLen = 0;
        mBLuetoothAddress = "";
        // Drops '-' and adds a colon after every second kept character up to the twelfth; for
        // example "0011-22-334455" becomes "00:11:22:33:44:55", because at nLen 12 no trailing
        // colon is added.
        for ( byte tmp : byte_arr) {
            if ( tmp != '-' ) {
                builder.append( (char)(tmp) );
                ++nLen;
                if ( ( nLen & 1 ) == 0 && nLen < 12 ) builder.append( ":" );
            }
        }
        mBLuetoothAddress = builder.toString( );
        mBLuetoothAddress = mBLuetoothAddress.toUpperCase();
        // The ;C, ;B and ;R markers use lastIndexOf, so the name runs from the first ;D up to the
        // last ;C.
        bufStartOffset = result.lastIndexOf(";C");
        mBLuetoothName = result.substring( bufOffset + 2, bufStartOffset );
        mCurrentBLuetoothName = mBLuetoothName;
        bufOffset = result.lastIndexOf(";B");
        mBLuetoothPin = result.substring( bufStartOffset + 2, bufOffset );
        mCurrentBLuetoothPin = mBLuetoothPin;
        bufStartOffset = result.lastIndexOf(";R");
        mBLuetoothBonded = result.substring( bufOffset + 2, bufStartOffset );
        // Mode is exactly the one character after ;R.
        mBLuetoothMode = result.substring( bufStartOffset + 2, bufStartOffset + 3 );
    }

    void TestPrintStart( )
    {
        if (mBluetoothAdapter != null )
        {
            // checkBluetoothAddress only accepts upper-case hex, hence the toUpperCase before both
            // the check and getRemoteDevice.
            if ( BluetoothAdapter.checkBluetoothAddress(mBLuetoothAddress.toUpperCase()) )
            {
                BluetoothDevice device = null;
                try
                {
                    device = mBluetoothAdapter.getRemoteDevice(mBLuetoothAddress.toUpperCase());
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
                if ( device != null ) BluetoothPrint(device);
            }
        }
    }

    void CheckTestPrint( )
    {
        // The yes button starts the print; the no button only logs, so nothing else changes.
        GcubeAlert gcubeAlert = new GcubeAlert(this, getString(R.string.text_test_sample));
        gcubeAlert.setPositiveButton(getString(R.string.text_yes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TestPrintStart();
            }
        });
        gcubeAlert.setnegativeButton(getString(R.string.text_no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("GcubeAlert", "Cancel");
            }
        });
        gcubeAlert.show();
    }

    void BluetoothPrint( BluetoothDevice device )
    {
        // When a print thread is already running, the request is ignored rather than queued.
        if ( bThreadRunning == false )
        {
            mConnectThread = new ConnectThread( device );
            mConnectThread.start();
        }
    }

    /**
     * Writes three blocks in order: the bytes in buff, the sample receipt text, then the bytes in
     * buff1. A failure in any write is logged and the remaining writes are skipped.
     */
    void manageConnectedSocket( BluetoothSocket socket )
    {
        OutputStream out;
        // Device connected
        out = null;
        try {
            out = socket.getOutputStream();
        } catch ( Exception e) {
            e.printStackTrace();
        }
        if (out != null) {
            try {
                byte[] buff = { 0x1b , 0x40, 0x1b , 0x61, 0x01};
                byte[] buff1 = { 0x0a, 0x0a, 0x0a, 0x0a, 0x1b, 0x69 };
                byte[] buff2 = ("***** Gcube BLUETOOTH PRINT TEST ***** \n" +
                        "\n" +
                        "Date 2015/01/01 09:27       No. 01027802" + "\n" +
                        "----------------------------------------" + "\n" +
                        "Count     Product                  Price" + "\n" +
                        "----------------------------------------" + "\n" +
                        "     1    Fettuccine               5,000" + "\n" +
                        "     3    Lasagne                 33,000" + "\n" +
                        "     2    Ravioli                 12,000" + "\n" +
                        "----------------------------------------" + "\n" +
                        "Cash                Sale Total    50,000" + "\n" +
                        "Receipt     50,000  Tax                0" + "\n" +
                        "Change           0  Total         50,000" + "\n" +
                        "Regi. No.           123-45-67890"
                ).getBytes();
                out.write( buff );
                out.write( buff2 );
                out.write( buff1 );
                // The pause runs before run closes the socket through cancel, giving the device
                // time to receive the data.
                try { Thread.sleep(1000); }
                catch (InterruptedException e) { }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // Test print end
    }

    /**
     * Owns one RFCOMM socket for a single test print: it connects with retries, prints, closes the
     * socket and then ends.
     */
    private class ConnectThread extends Thread {

        private BluetoothSocket mmSocket;
        BluetoothDevice mDevice;
        boolean managed;
        /**
         * Set and cleared by mReceiver on ACL connect and disconnect broadcasts, from outside this
         * thread.
         */
        boolean bDeviceConnected = false;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
            BluetoothSocket tmp = null;

            try {
                // On failure mmSocket stays null and run skips connecting, only waiting and
                // clearing the flag.
                tmp = mDevice.createInsecureRfcommSocketToServiceRecord( MY_UUID );
            } catch (IOException e) {
                e.printStackTrace();
                tmp = null;
            }
            mmSocket = tmp;
            managed = false;
        }

        public void run()
        {
            final int maxWaitDelayTime = 10;			// Bonding delay time
            boolean bError = true;
            int error = 0;
            int wait_time;

            bThreadRunning = true;
            // If an ACL link is still up, for example right after bonding, this waits for the
            // disconnect broadcast, polling 1000 times at 10 ms (about 10 s), and gives up if the
            // link is still up after that.
            if ( bDeviceConnected == true )
            {
                // Bonding completed
                wait_time = 100 * maxWaitDelayTime;			// Wait x*10 ms
                while( bDeviceConnected == true )
                {
                    try { Thread.sleep(10); }
                    catch (InterruptedException e) { }
                    if ( wait_time == 0 )
                    {
                        bThreadRunning = false;
                        return;
                    }
                    --wait_time;
                }
                try { Thread.sleep(200); }
                catch (InterruptedException e) { }
            }

            if (mmSocket != null)
            {
                // Discovery is cancelled because an ongoing discovery slows RFCOMM connection
                // attempts.
                mBluetoothAdapter.cancelDiscovery();
                error = 0;
                bError = true;
                // Each failure closes the socket and builds a fresh one after 250 ms; failures
                // with error 0 through 32 retry, so the 34th failure ends the thread. The loop
                // also ends if bThreadRunning is cleared elsewhere.
                while( bError == true && bThreadRunning == true )
                {
                    try
                    {
                        bError = false;
                        mmSocket.connect();
                    }
                    catch (IOException connectException)
                    {
                        try
                        {
                            connectException.printStackTrace();
                            mmSocket.close();
                        }
                        catch (IOException closeException1)
                        {
                            closeException1.printStackTrace();
                        }
                        if ( error > 32 )
                        {
                            bThreadRunning = false;
                            return;
                        }
                        ++error;
                        try
                        {
                            Thread.sleep(250);
                            mmSocket = mDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        bError = true;
                    }
                }
                // The retry count is reused as a budget of 10 ms polls; after three failed
                // attempts, error is 3, allowing three polls. If the first attempt succeeded,
                // error is 0 and a socket that is not connected ends the thread at once.
                while ( mmSocket.isConnected() == false )
                {
                    if ( error == 0 )
                    {
                        bThreadRunning = false;
                        return;
                    }
                    --error;
                    try { Thread.sleep(10); }
                    catch (InterruptedException e) { }
                }
                try { Thread.sleep(200); }
                catch (InterruptedException e) { }
                if ( mmSocket.isConnected() == true ) manageConnectedSocket( mmSocket );
            }
            // Test print end
            managed = true;
            try { Thread.sleep(300); }
            catch (InterruptedException e) { }
            cancel( );
            bThreadRunning = false;
        }

        /**
         * Also clears bThreadRunning, so a connect retry loop that checks the flag stops.
         */
        void cancel()
        {
            if (mmSocket != null) {
                try {
                    mmSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bThreadRunning = false;
        }

    }



    /**
     * Hidden BluetoothDevice methods are called through reflection, each in its own try, so a
     * failing call is only logged. createBond is still attempted when cancelPairingUserInput
     * throws, and the result arrives later as ACTION_BOND_STATE_CHANGED.
     */
    private void pairDevice( BluetoothDevice device ) {
        try {
            Method m1 = device.getClass().getMethod("setPairingConfirmation", boolean.class);
            m1.invoke(device, true);
        }
        catch( Exception e ) { e.printStackTrace(); }

        try {
            try {
                device.getClass().getMethod( "cancelPairingUserInput" ).invoke( device );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            device.getClass().getMethod( "createBond" ).invoke( device );
        }
        catch( Exception e ) { e.printStackTrace(); }
    }

    /**
     * Removes the bond through the hidden removeBond method; any failure is only logged.
     */
    private void unpairDevice( BluetoothDevice device ) {
        try {
            device.getClass().getMethod("removeBond").invoke(device);
        }
        catch( Exception e ) { e.printStackTrace(); }
    }


    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch( state ) {
                    case BluetoothAdapter.STATE_ON:
                        // Continues the enable request from onClick: once the adapter is on,
                        // pairing starts if a valid address is known.
                        if ( !BluetoothAdapter.checkBluetoothAddress(mBLuetoothAddress) ) break;
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mBLuetoothAddress);
                        pairDevice( device );
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        break;
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) ) {
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothAdapter.ERROR);
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothAdapter.ERROR);
                // Only the change from bonding to bonded offers the test print, so other bond
                // transitions are ignored.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    CheckTestPrint();
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                try {
                    byte[] pinBytes;
                    // The PIN from the form is used, or "1234" when it is empty. convertPinToBytes
                    // is static, so the receiver passed to invoke is ignored.
                    if ( mBLuetoothPin.length() != 0 ) pinBytes = (byte[])BluetoothDevice.class.getMethod("convertPinToBytes", String.class).invoke(BluetoothDevice.class, mBLuetoothPin);
                    else pinBytes = (byte[])BluetoothDevice.class.getMethod("convertPinToBytes", String.class).invoke(BluetoothDevice.class, "1234");
                    try {
                        device.setPin(pinBytes);
                    }
                    catch( Exception e ) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ( BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // These flags feed the ACL wait at the start of ConnectThread.run, and are only
                // set when a thread object already exists.
                if ( mConnectThread != null ) mConnectThread.bDeviceConnected = true;
            } else if ( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if ( mConnectThread != null ) mConnectThread.bDeviceConnected = false;
            }
        }
    };

    /**
     * Matches the address case-insensitively against the adapter's bonded devices, and returns
     * false for a null or empty set.
     */
    boolean IsAlreadyBonded( )
    {
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        if( bondedDevices == null || bondedDevices.size() == 0 ) return false;
        for( BluetoothDevice device : bondedDevices )
        {
            if ( device.getAddress().equalsIgnoreCase( mBLuetoothAddress ) ) return true;
        }
        return false;
    }
}
