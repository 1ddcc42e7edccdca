/*
 * Drives the coupon screens under Robolectric against a printer tag whose page 0 carries a coupon
 * slot in bytes 24-27 and whose page 10 carries a payload with a 23-byte issue or use record.
 * printer and record build that memory. collect walks the main menu, coupon menu and waiting
 * screen to the collect screen. coupons and stamps read back what the app kept: the rows of
 * coupon.db and the number of enabled stamp views. store seeds coupon.db directly so that use
 * records have something to take from.
 */
package com.zenvavia.gcubenfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import nfcstub.StandInTag;

/** Coupons: collect them from the printer's tag, use them, view them. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest extends AppTest {
    /**
     * Eight ASCII digits copied into each record at bytes 15-22; coupons() shows Coupondate as
     * Arrays.toString of these bytes.
     */
    private static final byte[] DATE = "20240131".getBytes();

    @Before
    public void setUp() {
        nfc(true);
    }

    /** The printer's side: page 0 with a fresh coupon slot (marker, counter, marker, counter + 1). */
    static StandInTag printer(char marker, int counter, byte[] record) {
        StandInTag standIn = StandInTag.printer();
        byte[] page0 = new byte[64];
        page0[1] = 3;
        // printer('Y', 1, ...) gives Y, 1, N, 2 and printer('N', 1, ...) gives N, 1, Y, 2:
        // differing markers with the second counter one ahead, which the waiting screen accepts
        // while the variants in taggingWaitsForAFreshCouponSlot are refused.
        page0[24] = (byte) marker;
        page0[25] = (byte) counter;
        page0[26] = (byte) (marker == 'Y' ? 'N' : 'Y');
        page0[27] = (byte) (counter + 1);
        page0[28] = 'N'; // the receipt slot, acknowledged
        page0[29] = 5;
        page0[30] = 'N';
        page0[31] = 5;
        standIn.setPages(0, page0);
        // The header is type 0xE0, the count the slot's second counter announces, then the record
        // length; byte 3 stays zero and the record starts at byte 4.
        byte[] payload = new byte[4 + record.length];
        payload[0] = (byte) 0xE0;
        payload[1] = (byte) (counter + 1);
        payload[2] = (byte) record.length;
        System.arraycopy(record, 0, payload, 4, record.length);
        standIn.setPages(10, payload);
        return standIn;
    }

    /** An issue ('0') or use ('1') record: S kind ? count A store(4) N number(2) ? ? D date(8). */
    static byte[] record(char kind, int count) {
        // Byte 2 and bytes 12-13 stay zero, and the length matters: a copy cut to 20 bytes is
        // refused.
        byte[] r = new byte[23];
        r[0] = 'S';
        r[1] = (byte) kind;
        r[3] = (byte) count;
        r[4] = 'A';
        r[5] = 1; r[6] = 2; r[7] = 3; r[8] = 4;
        r[9] = 'N';
        // Read low byte first: 0xC8 + 0x02 * 256 = 200 + 512.
        r[10] = (byte) 0xC8; // number 712, both bytes unsigned
        r[11] = 0x02;
        r[14] = 'D';
        System.arraycopy(DATE, 0, r, 15, 8);
        return r;
    }

    static ActivityController<CouponActivity> couponMenu() {
        return open(mainMenu(), R.id.tv_mainmenu07, CouponActivity.class);
    }

    static int stamps(Activity screen) {
        int lit = 0;
        // Stamp views ib_mainmenu01 to ib_mainmenu25 are looked up by name and each enabled one
        // counts, so the tests expect the result to equal the summed CouponCount, e.g. 6 after
        // store(2, 0, 4).
        for (int i = 1; i <= 25; i++) {
            int id = screen.getResources().getIdentifier(String.format("ib_mainmenu%02d", i), "id",
                    screen.getPackageName());
            lit += screen.findViewById(id).isEnabled() ? 1 : 0;
        }
        return lit;
    }

    static String coupons(String columns) {
        // Opens the app's coupon.db file directly, reading the rows as the screens stored them.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("coupon.db").getPath(), null, 0);
        StringBuilder rows = new StringBuilder();
        // Rows come oldest first by _id, columns joined by '|' and each row closed by ';', so
        // after store(2, 3) and a use of 3 the result is "0;2;".
        try (Cursor c = db.rawQuery("select " + columns + " from Coupon_Table order by _id", null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    rows.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                rows.append(";");
            }
        }
        db.close();
        return rows.toString();
    }

    static void store(int... counts) {
        // One row per count, in argument order, so the first count is the oldest row; these rows
        // read back with CouponNumber 1.
        CouponDbOpenHelper helper = new CouponDbOpenHelper(app()).open();
        for (int count : counts) {
            helper.insertColumn("[9]", 1, "[0]", count);
        }
        helper.close();
    }

    /** Taps the tag on the waiting screen and opens the collect screen it hands the tag to. */
    static ActivityController<CouponRecvActivity> collect(StandInTag standIn) {
        // The waiting screen must finish on an accepted tap and hand the same Tag object on in
        // EXTRA_TAG; started fails if another screen came next.
        ActivityController<CouponTaggingActivity> tagging = open(couponMenu().get(), R.id.ib_mainmenu01,
                CouponTaggingActivity.class);
        tap(tagging, standIn.tag());
        assertTrue(tagging.get().isFinishing());
        ActivityController<CouponRecvActivity> recv = started(tagging.get(), CouponRecvActivity.class);
        assertSame(standIn.tag(), recv.getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG));
        return recv;
    }

    @Test
    public void collectingACouponStoresAcknowledgesAndStampsIt() {
        // After collecting, the app is expected to copy the second counter into byte 25 and set
        // byte 26 to Y, so the slot reads Y, 2, Y, 2.
        StandInTag standIn = printer('Y', 1, record('0', 3));
        byte[] acknowledged = standIn.page(0);
        acknowledged[25] = 2;
        acknowledged[26] = 'Y';

        CouponRecvActivity recv = collect(standIn).get();

        assertArrayEquals(acknowledged, standIn.page(0));
        assertEquals("3|[1, 2, 3, 4]|712|" + Arrays.toString(DATE) + ";",
                coupons("CouponCount, StoreNumber, CouponNumber, Coupondate"));
        assertEquals(3, stamps(recv));
        recv.findViewById(R.id.imageView_home).performClick();
        assertSame(standIn.tag(), shadowOf(recv).getNextStartedActivity().getParcelableExtra(NfcAdapter.EXTRA_TAG));
    }

    @Test
    public void taggingWaitsForAFreshCouponSlot() {
        StandInTag done = printer('N', 1, record('0', 3));
        byte[] page0 = done.page(0);
        page0[26] = 'N';
        done.setPages(0, page0);
        StandInTag tooFarAhead = printer('N', 1, record('0', 3));
        page0 = tooFarAhead.page(0);
        page0[27] = 5;
        tooFarAhead.setPages(0, page0);
        StandInTag lost = printer('N', 1, record('0', 3));
        lost.takeAway();

        ActivityController<CouponTaggingActivity> tagging = open(couponMenu().get(), R.id.tv_mainmenu01,
                CouponTaggingActivity.class);
        for (StandInTag standIn : new StandInTag[] {done, tooFarAhead, lost}) {
            tap(tagging, standIn.tag());
            assertNull(shadowOf(tagging.get()).getNextStartedActivity());
            assertFalse(tagging.get().isFinishing());
        }
    }

    @Test
    public void usingCouponsTakesTheOldestFirst() {
        // Two rows of 2 and 3; using 3 empties the first row before taking 1 from the second.
        store(2, 3);
        ActivityController<CouponRecvActivity> recv = collect(printer('N', 1, record('1', 3)));
        assertEquals("0;2;", coupons("CouponCount"));
        assertEquals(2, stamps(recv.get()));

        // The collect screen takes further taps itself: a use of 1 leaves the second row at 1.
        tap(recv, printer('Y', 7, record('1', 1)).tag());
        assertEquals("0;1;", coupons("CouponCount"));
        assertEquals(1, stamps(recv.get()));
    }

    @Test
    public void viewingCouponsShowsTheStoredCountAndFollowsAUseRecord() {
        store(2, 0, 4);
        ActivityController<CouponUseActivity> use = open(couponMenu().get(), R.id.ib_mainmenu02,
                CouponUseActivity.class);
        assertEquals(6, stamps(use.get()));

        // Count 0xFF exceeds the 6 stored; every row is emptied and the slot is still
        // acknowledged.
        StandInTag standIn = printer('Y', 1, record('1', 0xFF));
        tap(use, standIn.tag());
        assertEquals("0;0;0;", coupons("CouponCount"));
        assertEquals(0, stamps(use.get()));
        assertEquals('Y', standIn.page(0)[26]);

        // An issue adds a fourth row of count 2, number 712; emptied rows stay in the table.
        StandInTag issuer = printer('Y', 3, record('0', 2));
        tap(use, issuer.tag());
        assertEquals("0|1;0|1;0|1;2|712;", coupons("CouponCount, CouponNumber"));
        assertEquals(2, stamps(use.get()));
        use.get().findViewById(R.id.imageView_home).performClick();
        assertSame(issuer.tag(), shadowOf(use.get()).getNextStartedActivity().getParcelableExtra(NfcAdapter.EXTRA_TAG));
    }

    @Test
    public void entriesThreeAndFourOnlyShowANotice() {
        CouponActivity menu = couponMenu().get();
        for (int id : new int[] {R.id.ib_mainmenu03, R.id.tv_mainmenu04}) {
            menu.findViewById(id).performClick();
            Dialog notice = ShadowDialog.getLatestDialog();
            assertTrue(notice.isShowing());
            assertEquals("The function is not yet implemented.",
                    ((TextView) notice.findViewById(R.id.Message1)).getText().toString());
            notice.dismiss();
            assertNull(shadowOf(menu).getNextStartedActivity());
        }
    }

    @Test
    public void recordsBreakingTheRulesChangeNoCoupon() {
        store(2);
        // Each refused record breaks one rule: a use of 3 with only 2 stored, an issue of 0, a
        // byte other than D at 14, a record 3 bytes short; none is acknowledged, so byte 26 stays
        // N.
        byte[] badMarker = record('0', 3);
        badMarker[14] = 'X';
        byte[] tooShort = Arrays.copyOf(record('0', 3), 20);
        byte[][] refused = {record('1', 3), record('0', 0), badMarker, tooShort};

        ActivityController<CouponUseActivity> use = open(couponMenu().get(), R.id.ib_mainmenu02,
                CouponUseActivity.class);
        for (byte[] r : refused) {
            StandInTag standIn = printer('N', 1, r);
            tap(use, standIn.tag());
            assertEquals('N', standIn.page(0)[26]);
        }
        StandInTag notACoupon = printer('N', 1, record('0', 3));
        // A payload of type 0xD0 is acknowledged but changes no coupon.
        notACoupon.setPages(10, new byte[] {(byte) 0xD0, 2, 23});
        tap(use, notACoupon.tag());
        assertEquals('Y', notACoupon.page(0)[26]);

        assertEquals("2;", coupons("CouponCount"));
        assertEquals(2, stamps(use.get()));
    }
}
