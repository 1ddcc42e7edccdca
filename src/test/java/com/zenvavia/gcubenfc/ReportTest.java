package com.zenvavia.gcubenfc;

import static com.zenvavia.gcubenfc.ErrorCheckTest.fromMain;
import static com.zenvavia.gcubenfc.ErrorCheckTest.next;
import static com.zenvavia.gcubenfc.ErrorCheckTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nfcstub.StandInTag;

/** Usage report (pages 3-4 of the printer's tag), maintenance flag, and the menus of both screens. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest extends AppTest {
    /**
     * Order matters: assertShown expects them as TPH_LENGTH, CUTTER_CNT, CutterError and
     * POWER_CNT, the first shown in thousands with "km".
     */
    private static final int[] COUNTERS = {12345, 678, 9, 1011};
    private static final String MAC = "00:1A:2B:3C:4D:5E";
    /**
     * Icons of entries 1-9 in order, matched by index with MAIN_LABELS and with the targets in the
     * menu test.
     */
    private static final int[] ICONS = {R.id.ib_mainmenu01, R.id.ib_mainmenu02, R.id.ib_mainmenu03,
            R.id.ib_mainmenu04, R.id.ib_mainmenu05, R.id.ib_mainmenu06, R.id.ib_mainmenu07,
            R.id.ib_mainmenu08, R.id.ib_mainmenu09};

    @Before
    public void setUp() {
        nfc(true);
        // These readings are static and outlive an activity, so without the reset a previous
        // test's counters, address or status would still be there.
        Arrays.fill(ReportActivity.StatusWord, 0);
        Arrays.fill(ReportActivity.macaddr, (byte) 0);
        ReportActivity.PrinterStatus = 0;
    }

    /** A 64-byte block as the printer frames it: type, length, data, a zero, then its checksum. */
    private static byte[] block(byte[] data, boolean goodChecksum) {
        byte[] block = new byte[64];
        // Bytes 0, 1 and 3 stay zero; byte 2 holds the data length, and the data starts at byte 4.
        block[2] = (byte) data.length;
        System.arraycopy(data, 0, block, 4, data.length);
        int sum = 0;
        // Checksum over bytes 0 to length+3: rotate the 16-bit sum right by one, then add the next
        // byte. With 16 data bytes it stays 0 over bytes 0 and 1, becomes 16 at byte 2, and byte 3
        // rotates it to 8.
        for (int i = 0; i < data.length + 4; i++) {
            sum = ((sum >> 1) + ((sum & 1) << 15) + (block[i] & 0xFF)) & 0xFFFF;
        }
        if (!goodChecksum) {
            // Flipping the low bit is enough to make the stored sum disagree.
            sum ^= 1;
        }
        // Byte length+4 stays zero and the sum follows low byte first, at bytes 21 and 22 for 16
        // data bytes.
        block[data.length + 5] = (byte) sum;
        block[data.length + 6] = (byte) (sum >> 8);
        return block;
    }

    /** The printer's side: its four counters (little-endian) on page 3, its MAC address text on page 4. */
    private static StandInTag printer(int[] counters, boolean goodCounters, boolean goodAddress) {
        byte[] data = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Four bytes per counter, least significant first: 12345 (0x3039) gives 0x39, 0x30, 0,
            // 0.
            data[i] = (byte) (counters[i / 4] >> (8 * (i % 4)));
        }
        StandInTag printer = StandInTag.printer();
        printer.setPages(3, block(data, goodCounters));
        // The 17-character address is ASCII, so its checksum sits at bytes 22 and 23.
        printer.setPages(4, block(MAC.getBytes(StandardCharsets.US_ASCII), goodAddress));
        return printer;
    }

    private static ReportResultActivity openedResult(ReportActivity report, Tag tag) {
        // The report screen must hand the very same Tag object to the result screen and finish;
        // the result is then built from that intent.
        Intent intent = next(report);
        assertEquals(ReportResultActivity.class.getName(), intent.getComponent().getClassName());
        assertSame(tag, intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        assertTrue(report.isFinishing());
        return Robolectric.buildActivity(ReportResultActivity.class, intent).setup().get();
    }

    private static void assertShown(Activity result, String... texts) {
        // Field order matched by index with the texts argument.
        int[] views = {R.id.TPH_LENGTH, R.id.CUTTER_CNT, R.id.CutterError, R.id.POWER_CNT, R.id.view_macaddr};
        for (int i = 0; i < views.length; i++) {
            assertEquals(texts[i], text(result, views[i]));
        }
    }

    @Test
    public void reportShowsTheCountersAndTheMacAddress() {
        ActivityController<ReportActivity> report = fromMain(R.id.ib_mainmenu03, ReportActivity.class);
        StandInTag printer = printer(COUNTERS, true, true);
        tap(report, printer.tag());
        // 12345 is shown divided by 1000 with three decimals, the other counters as plain counts.
        assertShown(openedResult(report.get(), printer.tag()), "12.345km", "678cnt", "9cnt", "1011cnt", MAC);
    }

    @Test
    public void badCounterChecksumOpensNothingAndTheScreenKeepsWaiting() {
        ActivityController<ReportActivity> report = fromMain(R.id.tv_mainmenu03, ReportActivity.class);
        // A bad checksum on page 3 alone is enough for nothing to open.
        tap(report, printer(COUNTERS, false, true).tag());
        assertNull(next(report.get()));
        assertFalse(report.get().isFinishing());

        // The same screen still accepts a later good tap.
        StandInTag printer = printer(COUNTERS, true, true);
        tap(report, printer.tag());
        openedResult(report.get(), printer.tag());
    }

    /** A counter past 0x7FFFFFFF shows as 0; without a valid address block the address is left out. */
    @Test
    public void negativeCounterShowsZeroAndABadAddressBlockIsLeftOut() {
        ActivityController<ReportActivity> report = fromMain(R.id.ib_mainmenu03, ReportActivity.class);
        // 0x80000000 is the first counter and reads back as a negative int; only the address block
        // has a bad checksum.
        StandInTag printer = printer(new int[] {0x80000000, 678, 9, 1011}, true, false);
        tap(report, printer.tag());
        assertShown(openedResult(report.get(), printer.tag()), "0.000km", "678cnt", "9cnt", "1011cnt", "-");
    }

    @Test
    public void resultImageGoesBackToTheReportScreen() {
        Tag tag = StandInTag.printer().tag();
        Activity result = Robolectric.buildActivity(ReportResultActivity.class, tapIntent(tag)).setup().get();
        // The main image leads back to the report screen with CLEAR_TOP and SINGLE_TOP set and the
        // tag attached.
        result.findViewById(R.id.imageView_main).performClick();

        Intent intent = next(result);
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        assertSame(tag, intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        assertTrue(result.isFinishing());
    }

    @Test
    public void reportLogoStoresTheMaintenanceFlagTheMainMenuReadsOnResume() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(main.get().bMaintenanceEnable);
        main.get().findViewById(R.id.ib_mainmenu03).performClick();
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, next(main.get())).setup().get();
        assertFalse(report.getMaintenanceEnable());

        // The flag is set from the report screen's logo, and the main menu picks it up only when
        // it resumes, hence the pause and resume before the check.
        report.findViewById(R.id.imageView_logo).performClick();
        assertTrue(report.getMaintenanceEnable());
        main.pause().resume();
        assertTrue(main.get().bMaintenanceEnable);
    }

    /** Entry 1-9 of the error check screen and of the report screen, icon and label, and a long press on 6. */
    @Test
    public void otherMenuEntriesOpenTheirScreensWithTheTag() {
        Tag tag = StandInTag.printer().tag();
        Class<?>[] targets = {DeviceActivity.class, ErrorCheckTagActivity.class, ReportActivity.class,
                NfcTagActivity.class, EthernetActivity.class, BluetoothCheckActivity.class,
                CouponActivity.class, ReceiptActivity.class, WiFiActivity.class};
        // Both screens show the same nine entries; on each, the entry for the screen itself must
        // start nothing.
        Class<?>[] screens = {ErrorCheckTagActivity.class, ReportActivity.class};
        for (Class<?> screen : screens) {
            Activity menu = Robolectric.buildActivity(screen.asSubclass(Activity.class), tapIntent(tag)).setup().get();
            for (int i = 0; i < targets.length; i++) {
                // Icon and label of each entry must lead to the same target.
                for (int id : new int[] {ICONS[i], MAIN_LABELS[i]}) {
                    menu.findViewById(id).performClick();
                    Intent intent = next(menu);
                    if (targets[i] == screen) {
                        assertNull(intent);
                    } else {
                        assertEquals(targets[i].getName(), intent.getComponent().getClassName());
                        assertSame(tag, intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
                    }
                }
            }
            // A long press on entry 6, icon or label, opens BluetoothActivity rather than
            // BluetoothCheckActivity and must report the press as handled.
            for (int id : new int[] {R.id.ib_mainmenu06, R.id.tv_mainmenu06}) {
                assertTrue(menu.findViewById(id).performLongClick());
                Intent intent = next(menu);
                assertEquals(BluetoothActivity.class.getName(), intent.getComponent().getClassName());
                assertSame(tag, intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
            }
            // By now the screen has handed off to other screens and is finishing, yet its entries
            // kept working.
            assertTrue(menu.isFinishing());
        }
    }

    /** A tag lost during the read opens nothing on either screen, and the menu then hands on no tag. */
    @Test
    public void lostTagOpensNothingAndIsNotHandedOn() {
        StandInTag printer = printer(COUNTERS, true, true);
        // Both screens are opened before the tag is taken away, so only the read itself meets a
        // lost tag.
        ActivityController<?>[] screens = {
                fromMain(R.id.ib_mainmenu02, ErrorCheckTagActivity.class),
                fromMain(R.id.ib_mainmenu03, ReportActivity.class)};
        printer.takeAway();
        for (ActivityController<?> screen : screens) {
            Activity activity = (Activity) screen.get();
            tap(screen, printer.tag());
            assertNull(next(activity));
            activity.findViewById(R.id.ib_mainmenu01).performClick();
            // After the failed read the screen holds no tag, so entry 1's intent carries no
            // EXTRA_TAG.
            assertFalse(next(activity).hasExtra(NfcAdapter.EXTRA_TAG));
        }
    }
}
