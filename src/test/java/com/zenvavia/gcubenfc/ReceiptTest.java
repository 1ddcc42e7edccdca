package com.zenvavia.gcubenfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import nfcstub.StandInTag;

/** Receipts: receive them from the printer's tag, list, delete and print them back. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest extends AppTest {
    /** What the printer sends: ESC/POS over more than one 64-byte page. */
    private static final String SENT = "old\u001b@ SHOP 12\nCoffee    3.50\nCake      2.80\n"
            + "Water     1.10\nTOTAL     7.40\n\u001bi";
    /**
     * SENT without the bytes before ESC @ and without the ESC @ and ESC i codes themselves: the
     * text a received receipt is stored as.
     */
    private static final String TEXT = " SHOP 12\nCoffee    3.50\nCake      2.80\nWater     1.10\nTOTAL     7.40\n";

    @Before
    public void setUp() {
        nfc(true);
    }

    /** The printer's side: page 0 with the receipt slot as given and its payload at page 55. */
    static StandInTag printer(char marker, int counter, char ack, int next, int type, String escPos) {
        StandInTag standIn = StandInTag.printer();
        byte[] page0 = new byte[64];
        page0[1] = 3;
        page0[24] = 'N'; // the coupon slot, acknowledged
        page0[25] = 9;
        page0[26] = 'N';
        page0[27] = 9;
        // Receipt slot: marker at 28, counter at 29, ack at 30, next at 31; fresh() gives 'Y', 1,
        // 'N', 2.
        page0[28] = (byte) marker;
        page0[29] = (byte) counter;
        page0[30] = (byte) ack;
        page0[31] = (byte) next;
        standIn.setPages(0, page0);
        byte[] text = escPos.getBytes();
        // Payload header: type, the same next value, the text length and a zero byte left by
        // copyOf padding, with the text from byte 4; SENT is 76 bytes, so the 80-byte payload is
        // more than one 64-byte page.
        byte[] payload = Arrays.copyOf(new byte[] {(byte) type, (byte) next, (byte) text.length}, 4 + text.length);
        System.arraycopy(text, 0, payload, 4, text.length);
        standIn.setPages(55, payload);
        return standIn;
    }

    static StandInTag fresh() {
        // The receive-ready case; other tests change one field at a time (marker 'N', next 5, type
        // 0xE0) to get a slot the app must ignore.
        return printer('Y', 1, 'N', 2, 0xD0, SENT);
    }

    /**
     * Arguments come in pairs of receipt number and text; store(7, "SEVEN", 3, "THREE") inserts
     * two rows in that order.
     */
    static void store(Object... numberAndText) {
        ReceiptDbOpenHelper helper = new ReceiptDbOpenHelper(app()).open();
        for (int i = 0; i < numberAndText.length; i += 2) {
            helper.insertColumn((Integer) numberAndText[i], (String) numberAndText[i + 1]);
        }
        helper.close();
    }

    static String stored() {
        // Reads the database file directly rather than through the helper, one "number|text;" per
        // row in _id order, e.g. "1|ONE;3|THREE;".
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("receipt.db").getPath(), null, 0);
        StringBuilder rows = new StringBuilder();
        try (Cursor c = db.rawQuery("select receiptnumber, receiptdata from receipt_table order by _id", null)) {
            while (c.moveToNext()) {
                rows.append(c.getInt(0)).append('|').append(c.getString(1)).append(';');
            }
        }
        db.close();
        return rows.toString();
    }

    static ActivityController<ReceiptActivity> receiptMenu() {
        // Entry 8 of the main menu leads to the receipt menu, whose entries 1 and 2 reach tagging
        // and the list in these tests.
        return open(mainMenu(), R.id.ib_mainmenu08, ReceiptActivity.class);
    }

    static ListView rows(ReceiptListActivity list) {
        ListView view = list.findViewById(R.id.main_listView);
        // Robolectric does not lay out the ListView by itself, so without populateItems it has no
        // child rows to read or click.
        shadowOf(view).populateItems();
        return view;
    }

    static String shown(ReceiptListActivity list) {
        ListView view = rows(list);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < view.getChildCount(); i++) {
            // Each row's tv_main text followed by ';', top row first, so expected strings read
            // newest first.
            text.append(((TextView) view.getChildAt(i).findViewById(R.id.tv_main)).getText()).append(';');
        }
        return text.toString();
    }

    static void click(ReceiptListActivity list, int row, int button) {
        // row counts from the top of the list, where the newest receipt is.
        rows(list).getChildAt(row).findViewById(button).performClick();
    }

    /** What the print screen must have written: page 0's receipt slot and the 0x50 payload. */
    static void assertPrinted(StandInTag standIn, byte[] page0Before, int sequence, String text) {
        // Only the receipt slot may change; every other byte of page 0, the coupon slot included,
        // must match what was there before the tap.
        byte[] page0 = page0Before.clone();
        page0[28] = 'Y';
        // Counter becomes sequence + 1 and next becomes sequence, so sequence 0x20 gives 0x21 and
        // 0x20; marker is set to 'Y' and ack to 'N'.
        page0[29] = (byte) (sequence + 1);
        page0[30] = 'N';
        page0[31] = (byte) sequence;
        assertArrayEquals(page0, standIn.page(0));
        byte[] bytes = ("\u001b@" + text + "\u001bi").getBytes();
        // Pages 55 and 56 are joined into one 128-byte buffer, the form VerifyChecksum is given; a
        // framed receipt has to fit inside it.
        byte[] payload = Arrays.copyOf(standIn.page(55), 128);
        System.arraycopy(standIn.page(56), 0, payload, 64, 64);
        // Header: type 0x50, sequence + 1, the byte count of the framed text, then a zero.
        assertArrayEquals(Arrays.copyOf(new byte[] {0x50, (byte) (sequence + 1), (byte) bytes.length}, 4),
                Arrays.copyOf(payload, 4));
        // The text goes back out framed with ESC @ before and ESC i after, so "AB\nC" becomes 6
        // bytes.
        assertArrayEquals(bytes, Arrays.copyOfRange(payload, 4, 4 + bytes.length));
        // A result of 0 is taken as a checksum that matches the payload.
        assertEquals(0, PayloadUtil.VerifyChecksum(payload));
    }

    @Test
    public void receivingAReceiptStoresAcknowledgesAndShowsItOnTop() {
        // Numbers 7 and 3 are inserted out of order, and the new receipt is expected as 8, one
        // past the highest; counting on from the last row would give 4.
        store(7, "SEVEN", 3, "THREE");
        StandInTag standIn = fresh();
        // The acknowledge expected on page 0: counter goes from 1 to 2 and ack becomes 'Y', every
        // other byte unchanged.
        byte[] acknowledged = standIn.page(0);
        acknowledged[29] = 2;
        acknowledged[30] = 'Y';

        ActivityController<ReceiptTaggingActivity> tagging = open(receiptMenu().get(), R.id.ib_mainmenu01,
                ReceiptTaggingActivity.class);
        // One tap stores and acknowledges; tagging then finishes and hands the same Tag object on
        // to the list.
        tap(tagging, standIn.tag());
        assertTrue(tagging.get().isFinishing());
        ActivityController<ReceiptListActivity> list = started(tagging.get(), ReceiptListActivity.class);
        assertSame(standIn.tag(), list.getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG));

        assertArrayEquals(acknowledged, standIn.page(0));
        // Table rows keep insertion order, and the new row holds TEXT without its framing.
        assertEquals("7|SEVEN;3|THREE;8|" + TEXT + ";", stored());
        // The list puts the new receipt first and shows its text trimmed of the leading space and
        // the final newline.
        assertEquals(TEXT.trim() + ";THREE;SEVEN;", shown(list.get()));
    }

    @Test
    public void taggingWaitsForAFreshReceiptSlot() {
        // Three taps that must start nothing: marker 'N' with counter equal to next, next 5 while
        // counter is 1, and a tag gone before it is read.
        StandInTag done = printer('N', 2, 'N', 2, 0xD0, SENT);
        StandInTag tooFarAhead = printer('Y', 1, 'N', 5, 0xD0, SENT);
        StandInTag lost = fresh();
        lost.takeAway();

        // The label of entry 1 is used instead of its icon, so both are checked to open tagging.
        ActivityController<ReceiptTaggingActivity> tagging = open(receiptMenu().get(), R.id.tv_mainmenu01,
                ReceiptTaggingActivity.class);
        for (StandInTag standIn : new StandInTag[] {done, tooFarAhead, lost}) {
            tap(tagging, standIn.tag());
            assertNull(shadowOf(tagging.get()).getNextStartedActivity());
            assertFalse(tagging.get().isFinishing());
        }
    }

    @Test
    public void listShowsNewestFirstAndDeleteRemovesTheRow() {
        store(1, "ONE", 2, "TWO", 3, "THREE");
        ReceiptListActivity list = open(receiptMenu().get(), R.id.tv_mainmenu02, ReceiptListActivity.class).get();
        assertEquals("THREE;TWO;ONE;", shown(list));

        // Row 1 is TWO, the middle row, since rows run newest first; it must leave both the list
        // and the table.
        click(list, 1, R.id.btn_delete);
        assertEquals("THREE;ONE;", shown(list));
        assertEquals("1|ONE;3|THREE;", stored());
    }

    @Test
    public void printButtonWritesTheReceiptBackOnTheNextTap() {
        // Row 0 is number 2, "AB\nC", the newest; the printed bytes must carry the newline
        // unchanged.
        store(1, "ONE", 2, "AB\nC");
        ReceiptListActivity list = open(receiptMenu().get(), R.id.ib_mainmenu02, ReceiptListActivity.class).get();
        // The print button only opens the print screen, which stays open waiting for a tap.
        click(list, 0, R.id.btn_print);
        ActivityController<ReceiptPrintActivity> print = started(list, ReceiptPrintActivity.class);
        assertFalse(print.get().isFinishing());

        // Counter and next are both 0x20 and the payload is empty with type 0; the print is
        // expected to use 0x20 as its sequence.
        StandInTag standIn = printer('N', 0x20, 'N', 0x20, 0, "");
        byte[] before = standIn.page(0);
        tap(print, standIn.tag());
        assertPrinted(standIn, before, 0x20, "AB\nC");
        assertTrue(print.get().isFinishing());
    }

    @Test
    public void aTapOnTheListStoresOnceReopensItAndPrintUsesTheHeldTag() {
        ActivityController<ReceiptListActivity> list = open(receiptMenu().get(), R.id.ib_mainmenu02,
                ReceiptListActivity.class);
        StandInTag standIn = fresh();
        // A tap on the list itself stores the receipt; the list then finishes and starts itself
        // again to show it.
        tap(list, standIn.tag());
        assertTrue(list.get().isFinishing());
        ActivityController<ReceiptListActivity> reopened = started(list.get(), ReceiptListActivity.class);
        // On an empty table the first receipt gets number 1.
        assertEquals("1|" + TEXT + ";", stored());
        assertEquals(TEXT.trim() + ";", shown(reopened.get()));

        // Page 0 as the acknowledge left it: counter 2, ack 'Y', next 2.
        byte[] before = standIn.page(0);
        // No second tap: the print screen writes at once to the tag the reopened list holds, and
        // from a counter of 2 the sequence used is 0x10.
        click(reopened.get(), 0, R.id.btn_print);
        ActivityController<ReceiptPrintActivity> print = started(reopened.get(), ReceiptPrintActivity.class);
        assertPrinted(standIn, before, 0x10, TEXT);
        assertTrue(print.get().isFinishing());
    }

    @Test
    public void payloadOfAnotherKindIsNeitherAcknowledgedNorStored() {
        // Same slot as fresh() but type 0xE0 instead of 0xD0.
        StandInTag standIn = printer('Y', 1, 'N', 2, 0xE0, SENT);
        byte[] before = standIn.page(0);
        ActivityController<ReceiptListActivity> list = open(receiptMenu().get(), R.id.ib_mainmenu02,
                ReceiptListActivity.class);
        tap(list, standIn.tag());
        assertArrayEquals(before, standIn.page(0));
        assertEquals("", stored());
    }

    @Test
    public void printWaitsThroughALostTagAndRaisesALowSequence() {
        // The print data is set directly instead of through the list.
        ReceiptPrintActivity.SetPrintData(new SmartReceipt("X").GetDataByByte());
        StandInTag lost = fresh();
        lost.takeAway();
        // Started with a tag that is already gone, the print screen must stay open rather than
        // finish.
        ActivityController<ReceiptPrintActivity> print = Robolectric.buildActivity(ReceiptPrintActivity.class,
                tapIntent(lost.tag())).setup();
        assertFalse(print.get().isFinishing());

        // A counter of 0x85 is expected to give sequence 0x10, as a counter of 2 does in the list
        // test, while 0x20 in the print-button test is kept.
        StandInTag standIn = printer('N', 0x85, 'N', 0x85, 0, "");
        byte[] before = standIn.page(0);
        tap(print, standIn.tag());
        assertPrinted(standIn, before, 0x10, "X");
        assertTrue(print.get().isFinishing());
    }
}
