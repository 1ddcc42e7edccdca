package com.zenvavia.gcubenfc;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import nfcstub.StandInTag;

/** The printer's Bluetooth: info read over the tag, name and PIN written to it, pairing, test print. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends AppTest {
    private static final String ADDRESS = "00:1A:2B:3C:4D:5E";
    /** The printer's answer: address, mixed-case name, PIN, bonded-with, mode (slave). */
    private static final String INFO = ";A00-1a-2b-3c-4d-5e;DGcube BT;C1234;B0000-00-000000;RS";

    private final StandInTag printer = StandInTag.printer();
    private final BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        nfc(true);
        shadowOf(app()).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        BluetoothCheckActivity.strBluetooth = null;
        BluetoothActivity.bThreadRunning = false;
        shadowOf(radio).setEnabled(true);
        shadowOf(radio).setBondedDevices(Collections.<BluetoothDevice>emptySet());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.Message1)).getText().toString();
    }

    private static String string(int id) {
        return app().getString(id);
    }

    /** The printer's page 0 with the Bluetooth service-flag counter (byte 21) set. */
    private void counter(int value) {
        byte[] page0 = new byte[64];
        page0[1] = 3;
        page0[21] = (byte) value;
        printer.setPages(0, page0);
    }

    private byte[] slot(int from) {
        return Arrays.copyOfRange(printer.page(0), from, from + 4);
    }

    private static byte[] payload(int type, int count, String data) {
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        return PayloadUtil.MakePayload((byte) type, (byte) count, bytes.length, bytes);
    }

    /** BluetoothActivity as it opens after the printer answered with info. */
    private static BluetoothActivity settings(String info) {
        BluetoothCheckActivity.strBluetooth = info;
        return Robolectric.buildActivity(BluetoothActivity.class).setup().get();
    }

    private static void create(BluetoothActivity screen, String name, String pin) {
        ((TextView) screen.findViewById(R.id.editTextname)).setText(name);
        ((TextView) screen.findViewById(R.id.editTextPin)).setText(pin);
        screen.findViewById(R.id.imageView_Create).performClick();
    }

    /** Taps the printer on the screen Create opened and returns the payload text written at page 8. */
    private String written(BluetoothActivity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(BluetoothCreateActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<BluetoothCreateActivity> writer =
                Robolectric.buildActivity(BluetoothCreateActivity.class, next).setup();
        tap(writer, printer.tag());
        assertTrue(writer.get().isFinishing());
        byte[] page8 = printer.page(8);
        return new String(page8, 4, page8[2], StandardCharsets.US_ASCII);
    }

    // Bluetooth info (menu entry 06)

    @Test
    public void infoIsRequestedOnTheFirstTapAndShownAfterTheSecond() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ib_mainmenu06).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothCheckActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<BluetoothCheckActivity> check =
                Robolectric.buildActivity(BluetoothCheckActivity.class, next).setup();

        counter(7);
        tap(check, printer.tag());
        assertArrayEquals(new byte[] {0x59, 8, 0x4E, 7}, slot(20));
        assertArrayEquals(payload(0x42, 8, ";Q"), printer.page(8));
        assertEquals(string(R.string.Text_ReapproachToGiantPro), text(check.get(), R.id.textViewMessage));

        // The printer takes the request (counter caught up) and answers 0xC2 with its info.
        byte[] page0 = printer.page(0);
        page0[23] = 8;
        printer.setPages(0, page0);
        printer.setPages(8, payload(0xC2, 9, INFO));
        tap(check, printer.tag());

        assertArrayEquals(new byte[] {0x59, 9, 0x59, 9}, slot(20));
        Intent shown = shadowOf(check.get()).getNextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), shown.getComponent().getClassName());
        assertSame(printer.tag(), shown.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        assertTrue(check.get().isFinishing());
        BluetoothActivity screen = Robolectric.buildActivity(BluetoothActivity.class, shown).setup().get();
        assertEquals(ADDRESS, text(screen, R.id.editTextAddr));
        assertEquals("Gcube BT", text(screen, R.id.editTextname));
        assertEquals("1234", text(screen, R.id.editTextPin));
        assertEquals("S", text(screen, R.id.editTextMode));
    }

    @Test
    public void infoWaitsForAWrittenRequestAndForThePrintersReply() {
        ActivityController<BluetoothCheckActivity> check =
                Robolectric.buildActivity(BluetoothCheckActivity.class).setup();
        StandInTag gone = StandInTag.printer();
        gone.takeAway();
        tap(check, gone.tag());
        assertEquals(string(R.string.Text_TaggingToGiantPro), text(check.get(), R.id.textViewMessage));

        tap(check, printer.tag());
        assertEquals(string(R.string.Text_ReapproachToGiantPro), text(check.get(), R.id.textViewMessage));
        tap(check, printer.tag());
        assertNull(shadowOf(check.get()).getNextStartedActivity());
        assertFalse(check.get().isFinishing());
        assertNull(BluetoothCheckActivity.strBluetooth);
    }

    // Name and PIN (BluetoothActivity, BluetoothCreateActivity)

    @Test
    public void changedNameAndPinAreWrittenToThePrinter() {
        BluetoothActivity screen = settings(INFO);
        create(screen, "SHOP BT", "4321");
        counter(2);
        assertEquals("W+DSHOP BT+C4321", written(screen));
        assertArrayEquals(new byte[] {0x59, 3, 0x4E, 2}, slot(20));
        assertArrayEquals(payload(0x42, 3, "W+DSHOP BT+C4321"), printer.page(8));
    }

    @Test
    public void onlyTheChangedValueIsWrittenAndAPlusOrAnEmptyFieldWritesNone() {
        BluetoothActivity screen = settings(INFO);
        create(screen, "SHOP BT", "1234");
        assertEquals("W+DSHOP BT", written(screen));
        create(screen, "Gcube BT", "4321");
        assertEquals("W+C4321", written(screen));

        shadowOf(radio).setEnabled(false);
        create(screen, "SHOP+BT", "4321");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivity().getAction());
        create(screen, "", "");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivity().getAction());
    }

    // Pairing and test print (BluetoothActivity, nothing changed)

    @Test
    public void pairingNeedsPermissionAnAddressAndAFreeSlavePrinter() {
        create(settings(null), "", "");
        assertEquals(string(R.string.text_no_bluetooth_addr), text(ShadowDialog.getLatestDialog()));

        BluetoothActivity typed = settings(null);
        ((TextView) typed.findViewById(R.id.editTextAddr)).setText("00:1A:2B:3C:4D");
        create(typed, "", "");
        assertEquals(string(R.string.text_invalid_bluetooth_addr), text(ShadowDialog.getLatestDialog()));

        create(settings(INFO.replace(";B0000-00-000000", ";B2016-04-123456")), "Gcube BT", "1234");
        assertEquals(string(R.string.text_already_bond), text(ShadowDialog.getLatestDialog()));

        create(settings(INFO.replace(";RS", ";RM")), "Gcube BT", "1234");
        assertEquals(string(R.string.text_master_mode), text(ShadowDialog.getLatestDialog()));

        shadowOf(app()).denyPermissions(BLUETOOTH_SCAN);
        BluetoothActivity denied = settings(INFO);
        create(denied, "Gcube BT", "1234");
        assertEquals(string(R.string.text_bluetooth_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(denied).getNextStartedActivity());
    }

    @Test
    public void aTypedAddressPairsInLowerCaseAndNoAddressPairsNothingWhenBluetoothComesOn() {
        BluetoothDevice device = radio.getRemoteDevice(ADDRESS);
        shadowOf(device).setCreatedBond(true);
        BluetoothActivity typed = settings(null);
        ((TextView) typed.findViewById(R.id.editTextAddr)).setText("00:1a:2b:3c:4d:5e");
        create(typed, "", "");
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());

        BluetoothActivity wrong = settings(null);
        ((TextView) wrong.findViewById(R.id.editTextAddr)).setText("00:1A:2B:3C:4D:5G");
        create(wrong, "", "");
        assertEquals(string(R.string.text_invalid_bluetooth_addr), text(ShadowDialog.getLatestDialog()));
        settings(null);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        later(0);
    }

    @Test
    public void yesOnTheTestPrintQuestionSendsTheSampleReceipt() throws Exception {
        shadowOf(radio).setBondedDevices(Collections.singleton(radio.getRemoteDevice(ADDRESS)));
        BluetoothActivity screen = settings(INFO);
        create(screen, "Gcube BT", "1234");
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.text_test_sample), text(question));

        question.findViewById(R.id.ButtonPositive).performClick();
        assertFalse(question.isShowing());
        Thread sender = screen.mConnectThread;
        sender.join(10000);
        BluetoothSocket socket = ReflectionHelpers.getField(sender, "mmSocket");
        InputStream printed = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[printed.available()];
        assertEquals(bytes.length, printed.read(bytes));
        String receipt = new String(bytes, StandardCharsets.US_ASCII);
        assertTrue(receipt, receipt.startsWith("\u001b@\u001ba\u0001***** Gcube BLUETOOTH PRINT TEST *****"));
        assertTrue(receipt, receipt.contains("\n     3    Lasagne                 33,000\n"));
        assertTrue(receipt, receipt.endsWith("Regi. No.           123-45-67890\n\n\n\n\u001bi"));
        assertFalse(BluetoothActivity.bThreadRunning);
    }

    @Test
    public void anUnbondedPrinterIsPairedFirstThenOfferedATestPrint() {
        BluetoothDevice device = radio.getRemoteDevice(ADDRESS);
        shadowOf(device).setCreatedBond(true);
        BluetoothActivity screen = settings(INFO);
        create(screen, "Gcube BT", "1234");
        assertEquals(Boolean.TRUE, shadowOf(device).getPairingConfirmation());
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertNull(ShadowDialog.getLatestDialog());

        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        later(0);
        assertEquals(string(R.string.text_test_sample), text(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void bluetoothOffIsSwitchedOnBeforePairing() {
        shadowOf(radio).setEnabled(false);
        BluetoothDevice device = radio.getRemoteDevice(ADDRESS);
        shadowOf(device).setCreatedBond(true);
        BluetoothActivity screen = settings(INFO);
        create(screen, "Gcube BT", "1234");
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());

        shadowOf(radio).setEnabled(true);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        later(0);
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
    }
}
