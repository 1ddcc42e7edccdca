/*
 * Drives the printer-settings screens under Robolectric against a tag object whose 64-byte pages 0
 * and 1 are read and written: page 0 carries a service header, changing counter bytes and an
 * optional password, and page 1 a settings payload. The settings themselves live in
 * ConfigActivity's static CofigurationParam array, so every test shares that state and depends on
 * setUp resetting it first. Reading writes a request on one tap, and only on a later tap, after
 * the printer has answered, loads the settings and opens ConfigActivity. Writing is armed by
 * clicking the image and done by the next tap. Further tests cover the lock dialog, edits on the
 * three tabs, named save slots in SharedPreferences and a tag lost before a tap completes.
 */
package com.zenvavia.gcubenfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nfcstub.StandInTag;

/** Printer settings: read from the printer, edit, write to it, lock it, keep saved settings. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest extends AppTest {
    /** What GetConfigParameter makes of the default settings. */
    private static final String DEFAULTS = "V0Z0B0R8F1A0S1P2U1E0W1D0O0T0K0M2L0C0";
    /** A setting off its default in every slot; code page 29 is sent as a negative byte. */
    private static final int[] CHANGED = {2, 7, 2, 1, 2, 3, 0, 1, 3, 4, 1, 1, 2, 4, 5, 29, 1, 1, 2};

    /**
     * resetConfig does not touch slot 18 (the device-menu test relies on that), so slot 18 is
     * zeroed on its own to keep one test's value from leaking into the next.
     */
    @Before
    public void setUp() {
        nfc(true);
        ConfigActivity.resetConfig();
        ConfigActivity.SetConfig(18, 0);
    }

    /** The printer's tag as the printer keeps it: a service header in page 0, or also a lock. */
    private static StandInTag printer(String password) {
        StandInTag printer = StandInTag.printer();
        byte[] page0 = new byte[64];
        // Byte 1 starts at 1; a request or a write moves it to 3, as the read and write tests
        // check.
        page0[1] = 1;
        if (password != null) {
            // Byte 47 holds the password length and bytes 48 on hold its ASCII; a 0 length byte is
            // what an unlocked tag shows in the lock tests.
            page0[47] = (byte) password.length();
            System.arraycopy(password.getBytes(StandardCharsets.US_ASCII), 0, page0, 48, password.length());
        }
        printer.setPages(0, page0);
        return printer;
    }

    /** Opens a screen from the printer-settings menu (DeviceActivity) as its entry does. */
    private static <T extends Activity> ActivityController<T> open(Class<T> type, int entry) {
        // The menu screen is built and set up first, then handed with the entry id to the
        // three-argument open, so the target screen starts from that menu entry.
        return open(Robolectric.buildActivity(DeviceActivity.class).setup().get(), entry, type);
    }

    private static String message(Activity screen) {
        return ((TextView) screen.findViewById(R.id.textViewMessage)).getText().toString();
    }

    private static String text(int id) {
        return app().getString(id);
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static byte[] pages(StandInTag tag) {
        // Joins pages 0 and 1 into one 128-byte array, so a single assertArrayEquals proves a tap
        // left both pages untouched.
        byte[] both = Arrays.copyOf(tag.page(0), 128);
        System.arraycopy(tag.page(1), 0, both, 64, 64);
        return both;
    }

    /** ConfigActivity: tap the image to arm, then the tag. */
    private static void write(ActivityController<ConfigActivity> config, StandInTag tag) {
        // The click only arms the write, shown by the tagging prompt; the tap that follows does
        // the writing.
        config.get().findViewById(R.id.imageView_main).performClick();
        assertEquals(text(R.string.Text_TaggingToGiantPro), message(config.get()));
        tap(config, tag.tag());
    }

    /** The lock icon's dialog: choose 0 (stored password), 1 (lock) or 2 (unlock), type, set up. */
    private static void lock(Activity screen, int choice, String password) {
        // The dialog's checked list item picks the mode and Message2 holds the typed password.
        screen.findViewById(R.id.imageView_lock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.main_listView)).setItemChecked(choice, true);
        ((EditText) dialog.findViewById(R.id.Message2)).setText(password);
        dialog.findViewById(R.id.ButtonSetup).performClick();
        // Setup only stores the choice: the toast asks for a tag, and the lock or unlock happens
        // on the next write.
        assertEquals(text(R.string.text_tag_to_apply), toast());
    }

    /** The save or load dialog: check a slot, name it, press a button; gives the slot's label. */
    private static String slot(Activity screen, int opener, int slot, String name, int button) {
        screen.findViewById(opener).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.main_listView);
        list.setItemChecked(slot, true);
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.Message2)).setText(name);
        }
        // The label is read before the button is pressed, so a save returns the slot's old name,
        // not the one it is given.
        String label = (String) list.getItemAtPosition(slot);
        dialog.findViewById(button).performClick();
        later(0);
        // Whatever the button does, the dialog must have closed once later(0) returns.
        assertFalse(dialog.isShowing());
        return label;
    }

    private static SharedPreferences slotPrefs(int slot) {
        // Each slot is its own preferences file named by appending the slot index; index 2 is
        // labelled "3 : ..." in the list, one higher.
        return app().getSharedPreferences("Gcube_Pref" + slot, 0);
    }

    private static void setConfig(int[] values) {
        // Sets slot i to values[i] for as many slots as given; CHANGED has 19 entries and so fills
        // slots 0 to 18.
        for (int i = 0; i < values.length; i++) {
            ConfigActivity.SetConfig(i, values[i]);
        }
    }

    // ---- read -------------------------------------------------------------------------------

    @Test
    public void readRequestsTheSettingsThenOpensThemWhenThePrinterAnswers() {
        ActivityController<DeviceReadActivity> read = open(DeviceReadActivity.class, R.id.tv_mainmenu02);
        StandInTag printer = printer(null);

        // First tap: page 1 holds no answer yet, so the screen writes its request.
        tap(read, printer.tag());
        byte[] page0 = printer.page(0);
        // Byte 13 of page 0 carries 0x71, the same value as the request frame's second byte.
        assertEquals(3, page0[1]);
        assertArrayEquals(new byte[] {0x4E, 0x71, 0x59, 0x70}, Arrays.copyOfRange(page0, 12, 16));
        byte[] request = printer.page(1);
        // After 0x21 and 0x71 comes the length 3 as two bytes, low byte first, then REQ and a
        // checksum that VerifyChecksum accepts.
        assertArrayEquals(new byte[] {0x21, 0x71, 3, 0, 'R', 'E', 'Q', 0}, Arrays.copyOf(request, 8));
        assertEquals(0, PayloadUtil.VerifyChecksum(request));
        assertEquals(text(R.string.Text_ReapproachToGiantPro), message(read.get()));
        // The screen asks for another tap and starts nothing yet.
        assertNull(shadowOf(read.get()).getNextStartedActivity());

        // The printer answers: its settings in page 1, its counter moved on in page 0.
        byte[] settings = "B5R7F2A1S2P4U0E1W3D4O1T2K2M5L5C=V1Z1Q2".getBytes(StandardCharsets.US_ASCII);
        // MakePayload's first two arguments become the frame's first two bytes, here 0xA1 and
        // 0x72, followed by the length and the data.
        printer.setPages(1, PayloadUtil.MakePayload((byte) 0xA1, (byte) 0x72, settings.length, settings));
        // Byte 15 moves to 0x72, the same value as the answer's second byte, so the next tap sees
        // a flagged answer and a valid frame together.
        page0[15] = 0x72;
        printer.setPages(0, page0);
        tap(read, printer.tag());

        // Once the reply is taken, page 0 ends with 0x4E, 0x72 in both byte pairs, with byte 14
        // rewritten from 0x59.
        assertArrayEquals(new byte[] {0x4E, 0x72, 0x4E, 0x72}, Arrays.copyOfRange(printer.page(0), 12, 16));
        int[] expected = CHANGED.clone();
        expected[15] = 6; // 'C=': code page 61, the seventh of the table
        // Parsing fills the static array in place; the expected values differ from CHANGED only in
        // slot 15.
        assertArrayEquals(expected, ConfigActivity.CofigurationParam);
        Intent next = shadowOf(read.get()).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), next.getComponent().getClassName());
        // ConfigActivity is started with the same tag object as EXTRA_TAG, and the read screen
        // finishes.
        assertSame(printer.tag(), next.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        assertTrue(read.get().isFinishing());
    }

    @Test
    public void settingsWrittenToTheTagReadBackUnchanged() {
        StandInTag printer = printer(null);
        // Writes every changed value to a fresh tag, then resets the settings exactly as setUp
        // does, so the read has to restore all 19 slots.
        setConfig(CHANGED);
        write(open(ConfigActivity.class, R.id.tv_mainmenu01), printer);
        ConfigActivity.resetConfig();
        ConfigActivity.SetConfig(18, 0);

        // One tap is enough here: the write left a settings frame that the read accepts without a
        // request first.
        ActivityController<DeviceReadActivity> read = open(DeviceReadActivity.class, R.id.ib_mainmenu02);
        tap(read, printer.tag());
        assertArrayEquals(CHANGED, ConfigActivity.CofigurationParam);
        assertEquals(ConfigActivity.class.getName(),
                shadowOf(read.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readRequestsAgainUntilThePrinterHasAnswered() {
        ActivityController<DeviceReadActivity> read = open(DeviceReadActivity.class, R.id.tv_mainmenu02);
        StandInTag printer = printer(null);
        tap(read, printer.tag());
        // Snapshot of both pages right after the request.
        byte[] requested = pages(printer);

        // Tapped again before the printer answered: its own request is still there.
        tap(read, printer.tag());
        // Both pages are byte for byte the same, and the screen still asks for another tap.
        assertArrayEquals(requested, pages(printer));
        assertEquals(text(R.string.Text_ReapproachToGiantPro), message(read.get()));

        // A settings payload whose checksum does not hold is not taken.
        byte[] broken = PayloadUtil.MakePayload((byte) 0x21, (byte) 0x72, 2, new byte[] {'R', '7'});
        // Byte 8 is changed after the frame is built, past its two data bytes.
        broken[8]++;
        printer.setPages(1, broken);
        tap(read, printer.tag());
        // Both pages equal the snapshot again, so the screen wrote its request back over the
        // broken frame, and slot 1 keeps its default 8 rather than R7's 7.
        assertArrayEquals(requested, pages(printer));
        assertEquals(8, ConfigActivity.CofigurationParam[1]);

        // The printer flags an answer, but what it left is no settings payload.
        byte[] page0 = printer.page(0);
        // Byte 15 is set to 0x72, and 0x72 is also the frame's second byte; only the first byte,
        // 0x31, differs from an accepted answer.
        page0[15] = 0x72;
        printer.setPages(0, page0);
        printer.setPages(1, PayloadUtil.MakePayload((byte) 0x31, (byte) 0x72, 2, new byte[] {'R', '7'}));
        byte[] other = pages(printer);
        tap(read, printer.tag());
        // This time both pages stay exactly as the printer left them, and nothing is applied,
        // started or finished.
        assertArrayEquals(other, pages(printer));
        assertEquals(8, ConfigActivity.CofigurationParam[1]);
        assertNull(shadowOf(read.get()).getNextStartedActivity());
        assertFalse(read.get().isFinishing());
    }

    @Test
    public void readScreenImageSwitchesBetweenErrorAndWaiting() {
        DeviceReadActivity read = open(DeviceReadActivity.class, R.id.tv_mainmenu02).get();
        // Each click on the image alternates the message: first the read-error text, then the
        // tagging prompt.
        read.findViewById(R.id.imageView_main).performClick();
        assertEquals(text(R.string.Text_ReadErrorTryagain), message(read));
        read.findViewById(R.id.imageView_main).performClick();
        assertEquals(text(R.string.Text_TaggingToGiantPro), message(read));
        // The background stays opaque white, 0xFFFFFFFF as an ARGB int.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) read.findViewById(R.id.RelativeLayout00).getBackground()).getColor());
    }

    // ---- edit -------------------------------------------------------------------------------

    /** {view, slot, value}: each row changes its slot from what the rows before left. */
    private static final int[][] TAB1 = {
            {R.id.rb_databit7, 1, 7}, {R.id.textviewconfig01B, 1, 8}, {R.id.textviewconfig01A, 1, 7},
            {R.id.rb_databit8, 1, 8}, {R.id.rb_flowsw, 2, 2}, {R.id.textviewconfig02A, 2, 1},
            {R.id.textviewconfig02C, 2, 0}, {R.id.rb_flowhw, 2, 1}, {R.id.textviewconfig02B, 2, 2},
            {R.id.rb_flownon, 2, 0}, {R.id.rb_pareven, 3, 2}, {R.id.textviewconfig03B, 3, 1},
            {R.id.textviewconfig03C, 3, 0}, {R.id.rb_parodd, 3, 1}, {R.id.textviewconfig03A, 3, 2},
            {R.id.rb_parnone, 3, 0}, {R.id.rb_usb_vcp, 6, 0}, {R.id.textviewconfig04B, 6, 1},
            {R.id.textviewconfig04A, 6, 0}, {R.id.rb_usb_prt, 6, 1}, {R.id.rb_wlan_disable, 16, 1},
            {R.id.textviewconfig05A, 16, 0}, {R.id.textviewconfig05B, 16, 1}, {R.id.rb_wlan_enable, 16, 0},
            {R.id.rb_3combo_net, 10, 1}, {R.id.textviewconfig06A, 10, 0}, {R.id.textviewconfig06B, 10, 1},
            {R.id.rb_3combo_ser, 10, 0}};
    /**
     * Second-tab rows in the same form: slot 8 moves between 1, 2 and 3, and slots 17 and 7
     * between 0 and 1.
     */
    private static final int[][] TAB2 = {
            {R.id.rb_pw5832, 8, 2}, {R.id.textviewconfig01C, 8, 3}, {R.id.textviewconfig01A, 8, 1},
            {R.id.rb_pw5830, 8, 3}, {R.id.textviewconfig01B, 8, 2}, {R.id.rb_pw80, 8, 1},
            {R.id.rb_cutter_off, 17, 1}, {R.id.textviewconfig02A, 17, 0}, {R.id.textviewconfig02B, 17, 1},
            {R.id.rb_cutter_on, 17, 0}, {R.id.rb_emul_star, 7, 1}, {R.id.textviewconfig03A, 7, 0},
            {R.id.textviewconfig03B, 7, 1}, {R.id.rb_emul_epson, 7, 0}};
    /**
     * Third-tab rows: slot 9 takes 0 or 4, slot 11 takes 0 or 1, and slot 12 takes 0, 1 or 2.
     */
    private static final int[][] TAB3 = {
            {R.id.rb_dn_memory, 9, 4}, {R.id.textviewconfig01A, 9, 0}, {R.id.textviewconfig01B, 9, 4},
            {R.id.rb_dn_interface, 9, 0}, {R.id.rb_test_hex, 11, 1}, {R.id.textviewconfig02A, 11, 0},
            {R.id.textviewconfig02B, 11, 1}, {R.id.rb_test_self, 11, 0}, {R.id.rb_bell_on, 12, 1},
            {R.id.textviewconfig03C, 12, 2}, {R.id.textviewconfig03A, 12, 0}, {R.id.rb_buzzer, 12, 2},
            {R.id.textviewconfig03B, 12, 1}, {R.id.rb_bell_off, 12, 0}};

    /**
     * Clicks a tab button, lets the fragment change run, then checks that RelativeLayout02 holds
     * the expected fragment class.
     */
    private static void tab(Activity screen, int tab, Class<?> page) {
        screen.findViewById(tab).performClick();
        later(0);
        assertTrue(page.isInstance(((AppCompatActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.RelativeLayout02)));
    }

    /**
     * Each row is first checked to differ from its target, so a click that changes nothing cannot
     * pass; after the click the slot must hold the target, and the view's resource name labels any
     * failure.
     */
    private static void clickAll(Activity screen, int[][] rows) {
        for (int[] row : rows) {
            String name = app().getResources().getResourceEntryName(row[0]);
            assertNotEquals(name, row[2], ConfigActivity.CofigurationParam[row[1]]);
            screen.findViewById(row[0]).performClick();
            assertEquals(name, row[2], ConfigActivity.CofigurationParam[row[1]]);
        }
    }

    /**
     * Progress must reach the slot as soon as it is set, with no other step in between.
     */
    private static void slide(Activity screen, int bar, int progress, int slot) {
        ((SeekBar) screen.findViewById(bar)).setProgress(progress);
        assertEquals(progress, ConfigActivity.CofigurationParam[slot]);
    }

    @Test
    public void eachControlAndItsLabelSetTheirSlotOnTheirTab() {
        ConfigActivity config = open(ConfigActivity.class, R.id.ib_mainmenu01).get();
        // A freshly opened settings screen shows the completed-configuration prompt.
        assertEquals(text(R.string.Text_ifcompletedconfiguration), message(config));
        clickAll(config, TAB1);
        slide(config, R.id.seekBar_Baudrate, 4, 0);
        // Baud-rate progress 4 is shown as 19200bps.
        assertEquals("19200bps", ((TextView) config.findViewById(R.id.textView2)).getText().toString());

        tab(config, R.id.ib_select02, ConfigActivity2Fragment.class);
        clickAll(config, TAB2);
        slide(config, R.id.seekBar_PrintSpeed, 1, 4);
        slide(config, R.id.seekBar_PrintLevel, 3, 5);

        tab(config, R.id.ib_select03, ConfigActivity3Fragment.class);
        clickAll(config, TAB3);
        slide(config, R.id.seekBar_bellcount, 2, 13);
        // Bell-count progress 2 is shown as 3, one more than the stored value.
        assertEquals("3", ((TextView) config.findViewById(R.id.textView5)).getText().toString());
        ((Spinner) config.findViewById(R.id.spinner_belltype)).setSelection(3);
        ((Spinner) config.findViewById(R.id.spinner_codepage)).setSelection(29);
        // Spinner selections land in the slots only after later(0); slot 14 gets position 3 and
        // slot 15 position 29.
        later(0);
        assertEquals(3, ConfigActivity.CofigurationParam[14]);
        assertEquals(29, ConfigActivity.CofigurationParam[15]);

        // Back on the first tab, the controls show what was set.
        ConfigActivity.SetConfig(1, 7);
        // Slot 1 is set to 7 without any click, and returning to the first tab must show it,
        // together with the baud rate set earlier.
        tab(config, R.id.ib_select01, ConfigActivityFragment.class);
        assertTrue(((CheckBox) config.findViewById(R.id.rb_databit7)).isChecked());
        assertFalse(((CheckBox) config.findViewById(R.id.rb_databit8)).isChecked());
        assertEquals(4, ((SeekBar) config.findViewById(R.id.seekBar_Baudrate)).getProgress());
    }

    @Test
    public void printSpeedIsCappedByPaperWidthPrintLevelAndBaudRate() {
        ConfigActivity config = open(ConfigActivity.class, R.id.tv_mainmenu01).get();
        tab(config, R.id.ib_select02, ConfigActivity2Fragment.class);
        SeekBar speed = config.findViewById(R.id.seekBar_PrintSpeed);
        // With the default settings the speed bar starts at 3.
        assertEquals(3, speed.getProgress());

        // rb_pw5830 (slot 8 set to 3) forces speed slot 4 to 0 and disables the bar; rb_pw80
        // enables it again.
        config.findViewById(R.id.rb_pw5830).performClick();
        assertEquals(0, ConfigActivity.CofigurationParam[4]);
        assertFalse(speed.isEnabled());
        config.findViewById(R.id.rb_pw80).performClick();
        assertTrue(speed.isEnabled());

        slide(config, R.id.seekBar_PrintSpeed, 3, 4);
        slide(config, R.id.seekBar_PrintLevel, 2, 5);
        // Speed 3 followed by print level 2 pulls the speed down to 2 and the bar's maximum to 2.
        assertEquals(2, ConfigActivity.CofigurationParam[4]);
        assertEquals(2, speed.getMax());

        tab(config, R.id.ib_select01, ConfigActivityFragment.class);
        // Baud progress 2 on the first tab also caps the speed: back on the second tab, slot 4 is
        // 0 and the bar is disabled.
        slide(config, R.id.seekBar_Baudrate, 2, 0);
        tab(config, R.id.ib_select02, ConfigActivity2Fragment.class);
        assertEquals(0, ConfigActivity.CofigurationParam[4]);
        assertFalse(((SeekBar) config.findViewById(R.id.seekBar_PrintSpeed)).isEnabled());
    }

    @Test
    public void aStored100mmSpeedSurvivesLoadingAnd58mmPaperKeepsItsCapWhenTheLevelMoves() {
        ConfigActivity config = open(ConfigActivity.class, R.id.tv_mainmenu01).get();
        // Slot 4 holds 4 before the second tab is built, and building the tab keeps that value.
        ConfigActivity.SetConfig(4, 4);
        tab(config, R.id.ib_select02, ConfigActivity2Fragment.class);
        assertEquals(4, ConfigActivity.CofigurationParam[4]);

        // With rb_pw5832 chosen, each print level from 0 to 3 leaves the speed bar disabled with
        // maximum 0.
        config.findViewById(R.id.rb_pw5832).performClick();
        SeekBar speed = config.findViewById(R.id.seekBar_PrintSpeed);
        for (int level = 0; level < 4; level++) {
            ((SeekBar) config.findViewById(R.id.seekBar_PrintLevel)).setProgress(level);
            assertFalse(speed.isEnabled());
            assertEquals(0, speed.getMax());
        }
    }

    // ---- write ------------------------------------------------------------------------------

    @Test
    public void writeArmsOnTheImageThenWritesTheSettingsToTheTag() {
        ActivityController<ConfigActivity> config = open(ConfigActivity.class, R.id.tv_mainmenu01);
        StandInTag printer = printer(null);
        // A tap before arming writes nothing: page 1 stays all zero.
        tap(config, printer.tag());
        assertArrayEquals(new byte[64], printer.page(1));

        write(config, printer);
        byte[] page0 = printer.page(0);
        // Page 0 byte 1 becomes 3 and bytes 4 to 7 become 0x59, 17, 0x4E, 16; 17 is also the
        // payload's second byte.
        assertEquals(3, page0[1]);
        assertArrayEquals(new byte[] {0x59, 17, 0x4E, 16}, Arrays.copyOfRange(page0, 4, 8));
        byte[] payload = printer.page(1);
        // The header is 0x21, 17, then the text's length low byte first, 36 for DEFAULTS's 18
        // letter-digit pairs, followed by the text and a checksum.
        assertArrayEquals(new byte[] {0x21, 17, (byte) DEFAULTS.length(), 0}, Arrays.copyOf(payload, 4));
        assertEquals(DEFAULTS, new String(payload, 4, DEFAULTS.length(), StandardCharsets.US_ASCII));
        assertEquals(0, PayloadUtil.VerifyChecksum(payload));
        assertEquals(text(R.string.Text_recedingfromtag), message(config.get()));
        // Three seconds later the message goes back to the completed-configuration prompt.
        later(3000);
        assertEquals(text(R.string.Text_ifcompletedconfiguration), message(config.get()));

        // Disarmed after the write; armed again, the next write moves the counter on.
        ConfigActivity.SetConfig(1, 7);
        // Slot 1 changes and the tag is tapped unarmed: page 1 still carries 17, so nothing was
        // written.
        tap(config, printer.tag());
        assertEquals(17, printer.page(1)[1]);
        write(config, printer);
        // The second write moves both numbers on by one, to 18 and 17, and the text now reads R7
        // from slot 1's 7.
        assertArrayEquals(new byte[] {0x59, 18, 0x4E, 17}, Arrays.copyOfRange(printer.page(0), 4, 8));
        assertEquals(18, printer.page(1)[1]);
        assertEquals("V0Z0B0R7", new String(printer.page(1), 4, 8, StandardCharsets.US_ASCII));
    }

    // ---- lock -------------------------------------------------------------------------------

    @Test
    public void lockedSettingsRefuseAnotherPasswordUntilUnlocked() {
        ActivityController<ConfigActivity> config = open(ConfigActivity.class, R.id.tv_mainmenu01);
        StandInTag printer = printer(null);
        // Choice 1 with 1234 on an unlocked tag writes the settings and stores the password:
        // length 4 at byte 47, its ASCII from byte 48.
        lock(config.get(), 1, "1234");
        write(config, printer);
        assertEquals(text(R.string.Text_recedingfromtag), message(config.get()));
        assertEquals(4, printer.page(0)[47]);
        assertEquals("1234", new String(printer.page(0), 48, 4, StandardCharsets.US_ASCII));
        assertEquals(0x21, printer.page(1)[0]);

        // Another phone, another stored password.
        ActivityController<ConfigActivity> other = open(ConfigActivity.class, R.id.tv_mainmenu01);
        // Choice 0 with 9999, against a tag locked with 1234, is refused with the settings-locked
        // message and leaves both pages unchanged.
        lock(other.get(), 0, "9999");
        byte[] locked = pages(printer);
        ConfigActivity.SetConfig(1, 7);
        write(other, printer);
        assertEquals(text(R.string.text_settings_locked), message(other.get()));
        assertArrayEquals(locked, pages(printer));

        // Unlocking with the matching password clears bytes 47 to 63 of page 0, and the pending
        // settings, R7 included, are written as well.
        lock(other.get(), 2, "1234");
        write(other, printer);
        assertEquals(text(R.string.Text_recedingfromtag), message(other.get()));
        assertArrayEquals(new byte[17], Arrays.copyOfRange(printer.page(0), 47, 64));
        assertEquals("V0Z0B0R7", new String(printer.page(1), 4, 8, StandardCharsets.US_ASCII));
    }

    @Test
    public void lockChoicesOnALockedTag() {
        ActivityController<ConfigActivity> config = open(ConfigActivity.class, R.id.tv_mainmenu01);
        // The tag starts locked with 1234 by the printer helper.
        StandInTag printer = printer("1234");
        byte[] locked = pages(printer);

        // Locking again with a different password is refused with the tag-locked message, and both
        // pages stay as they were.
        lock(config.get(), 1, "5678");
        write(config, printer);
        assertEquals(text(R.string.text_tag_locked), message(config.get()));
        assertArrayEquals(locked, pages(printer));

        // Unlocking with the wrong password gives the unable-to-unlock message and changes
        // nothing.
        lock(config.get(), 2, "5678");
        write(config, printer);
        assertEquals(text(R.string.text_unable_unlock), message(config.get()));
        assertArrayEquals(locked, pages(printer));

        // The stored password that locked it still writes, and the lock stays.
        lock(config.get(), 0, "1234");
        // Choice 0 with the password that locked the tag writes the settings, and bytes 48 to 51
        // still hold 1234.
        write(config, printer);
        assertEquals(text(R.string.Text_recedingfromtag), message(config.get()));
        assertEquals("1234", new String(printer.page(0), 48, 4, StandardCharsets.US_ASCII));
        assertEquals(0x21, printer.page(1)[0]);

        lock(config.get(), 2, "AmaEtFacQuodVis");
        write(config, printer);
        assertEquals(0, printer.page(0)[47]);

        // A password longer than 16 bytes does not lock the tag.
        byte[] unlocked = pages(printer);
        // 17 characters is one over that limit; after the write, both pages must match the
        // snapshot exactly.
        lock(config.get(), 1, "12345678901234567");
        write(config, printer);
        assertArrayEquals(unlocked, pages(printer));
    }

    @Test
    public void anEmptyPasswordBeforeAnyStoredOneLocksNothingAndUnlocksNothing() {
        ActivityController<ConfigActivity> config = open(ConfigActivity.class, R.id.tv_mainmenu01);
        StandInTag printer = printer(null);
        // Choice 1 with an empty password on an unlocked tag still writes the settings but leaves
        // byte 47 at 0.
        lock(config.get(), 1, "");
        write(config, printer);
        assertEquals(text(R.string.Text_recedingfromtag), message(config.get()));
        assertEquals(0, printer.page(0)[47]);
        assertEquals(0x21, printer.page(1)[0]);

        StandInTag locked = printer("1234");
        byte[] before = pages(locked);
        // On a tag locked with 1234, unlocking with an empty password fails and leaves both pages
        // unchanged.
        lock(config.get(), 2, "");
        write(config, locked);
        assertEquals(text(R.string.text_unable_unlock), message(config.get()));
        assertArrayEquals(before, pages(locked));
    }

    // ---- saved settings ---------------------------------------------------------------------

    @Test
    public void settingsSavedToANamedSlotLoadBackAndDelete() {
        ConfigActivity config = open(ConfigActivity.class, R.id.tv_mainmenu01).get();
        setConfig(CHANGED);
        String empty = text(R.string.text_preferences_configname_default);
        // Saving into slot index 2 under "shop" returns the slot's previous label, the default
        // name, and stores "3 : shop".
        assertEquals(empty, slot(config, R.id.ib_configsave, 2, "shop", R.id.ButtonSaveLoad));
        assertEquals(text(R.string.Text_CurrentConfigSaved), ShadowToast.getTextOfLatestToast());
        assertEquals("3 : shop", slotPrefs(2).getString("ConfigName", null));

        ConfigActivity.resetConfig();
        // After a reset, loading slot 2 restores every value of CHANGED, and the first tab's
        // databit7 box reflects slot 1's 7.
        assertEquals("3 : shop", slot(config, R.id.tv_configload, 2, null, R.id.ButtonSaveLoad));
        assertArrayEquals(CHANGED, ConfigActivity.CofigurationParam);
        assertEquals(text(R.string.Text_SavedConfigloaded), ShadowToast.getTextOfLatestToast());
        assertTrue(((CheckBox) config.findViewById(R.id.rb_databit7)).isChecked());

        // Delete leaves the slot's preferences file empty.
        slot(config, R.id.ib_configload, 2, null, R.id.ButtonDelete);
        assertEquals(text(R.string.Text_SelectedConfigRemoved), ShadowToast.getTextOfLatestToast());
        assertTrue(slotPrefs(2).getAll().isEmpty());
        // Loading the emptied slot falls back to the defaults: slot 1 is 8 and slot 15 is 0, with
        // the default-config toast.
        assertEquals(empty, slot(config, R.id.ib_configload, 2, null, R.id.ButtonSaveLoad));
        assertEquals(text(R.string.Text_DefaultConfig), ShadowToast.getTextOfLatestToast());
        assertEquals(8, ConfigActivity.CofigurationParam[1]);
        assertEquals(0, ConfigActivity.CofigurationParam[15]);
    }

    @Test
    public void unnamedSaveStampsANewSlotAndKeepsAnOldName() {
        ConfigActivity config = open(ConfigActivity.class, R.id.tv_mainmenu01).get();
        // With no name typed, slot 0 is labelled "1 : " plus six digits, an underscore and six
        // more digits.
        slot(config, R.id.tv_configsave, 0, null, R.id.ButtonSaveLoad);
        assertTrue(slotPrefs(0).getString("ConfigName", "").matches("1 : \\d{6}_\\d{6}"));

        // Saving slot 4 again without a name keeps "bar" but stores the new values; slot 1 is
        // saved under the key Param1.
        slot(config, R.id.tv_configsave, 4, "bar", R.id.ButtonSaveLoad);
        ConfigActivity.SetConfig(1, 7);
        slot(config, R.id.tv_configsave, 4, null, R.id.ButtonSaveLoad);
        assertEquals("5 : bar", slotPrefs(4).getString("ConfigName", null));
        assertEquals(7, slotPrefs(4).getInt("Param1", 0));
    }

    @Test
    public void deviceMenuSavesAndRestoresTheCurrentSettings() {
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        setConfig(CHANGED);
        // The menu's third text entry saves the current settings, with its own toast.
        device.findViewById(R.id.tv_mainmenu03).performClick();
        assertEquals(text(R.string.text_current_conf_saved), toast());

        ConfigActivity.resetConfig(); // slot 18 is not one of the saved ones: it keeps its 2
        // The fourth image entry loads them back, so CofigurationParam equals CHANGED again.
        device.findViewById(R.id.ib_mainmenu04).performClick();
        assertEquals(text(R.string.text_saved_conf_loaded), toast());
        assertArrayEquals(CHANGED, ConfigActivity.CofigurationParam);
    }

    // ---- lost tag ---------------------------------------------------------------------------

    @Test
    public void tagTakenAwayTooEarlyLeavesTheScreenWaiting() {
        ActivityController<DeviceReadActivity> read = open(DeviceReadActivity.class, R.id.tv_mainmenu02);
        StandInTag gone = printer(null);
        // The tag is taken away before the tap, so the read cannot finish.
        gone.takeAway();
        tap(read, gone.tag());
        // The read screen stays on the tagging prompt and starts or finishes nothing.
        assertEquals(text(R.string.Text_TaggingToGiantPro), message(read.get()));
        assertNull(shadowOf(read.get()).getNextStartedActivity());
        assertFalse(read.get().isFinishing());

        ActivityController<ConfigActivity> config = open(ConfigActivity.class, R.id.tv_mainmenu01);
        // A write to the lost tag keeps the screen on the tagging prompt.
        write(config, gone);
        assertEquals(text(R.string.Text_TaggingToGiantPro), message(config.get()));
        StandInTag back = printer(null);
        // A fresh tag, tapped without clicking the image again, receives the write, so the failed
        // attempt had left it armed.
        tap(config, back.tag());
        assertEquals(text(R.string.Text_recedingfromtag), message(config.get()));
        assertEquals(0x21, back.page(1)[0]);
    }
}
