/*
 * Robolectric tests drive the Ethernet (menu entry 05) and Wi-Fi (menu entry 09) screens from the
 * main menu, then run the write screen each one starts against a printer StandInTag. The page-0
 * service counter and the settings payload written to the printer's pages are compared with bytes
 * built by the settings helper. Create hands data to the write screen through static fields on
 * EthernetCreateActivity and WiFiCreateActivity, so setUp clears both before every test. Shadowed
 * WifiManager scan results, connection info and DHCP lease feed the Wi-Fi network list and its
 * address fields. The location-permission explainer is checked through its dialog and the
 * permission request that follows it.
 */
package com.zenvavia.gcubenfc;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nfcstub.StandInTag;

/** Ethernet and Wi-Fi settings written to the printer's tag, and the Wi-Fi location explainer. */
@RunWith(RobolectricTestRunner.class)
public class EthernetWiFiTest extends AppTest {
    /**
     * A fresh printer tag for each test; its pages are read back after a write to check what was
     * stored.
     */
    private final StandInTag printer = StandInTag.printer();

    @Before
    public void setUp() {
        // NFC is switched on before anything else so that screens built later see an enabled
        // adapter.
        nfc(true);
        // Both static hand-over buffers are cleared, so a test that expects nothing sent cannot
        // pass on bytes a previous test left behind.
        EthernetCreateActivity.Ethernet_CONFIG_Data = null;
        WiFiCreateActivity.WIFi_CONFIG_Data = null;
    }

    /** Opens a main-menu entry by its icon and starts the screen it asks for. */
    private static <T extends Activity> ActivityController<T> fromMenu(int icon, Class<T> screen) {
        // The screen is built from the intent the main menu starts, so it receives whatever extras
        // the menu attaches.
        return open(mainMenu(), icon, screen);
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** The printer's page 0 with a service-flag header and one counter byte set. */
    private void serviceFlags(int index, int value) {
        // Each printer page is 64 bytes; byte 1 set to 3 marks the header, and the one counter
        // byte sits at the given index, for example index 33 with value 5 for Ethernet.
        byte[] page0 = new byte[64];
        page0[1] = 3;
        page0[index] = (byte) value;
        // The whole page 0 is replaced, so every byte other than these two is zero.
        printer.setPages(0, page0);
    }

    private byte[] pages(int first, int count) {
        // Joins count consecutive 64-byte pages, for example pages 5 and 6 into 128 bytes, because
        // the Wi-Fi payload spans more than one page.
        byte[] all = new byte[count * 64];
        for (int i = 0; i < count; i++) {
            System.arraycopy(printer.page(first + i), 0, all, i * 64, 64);
        }
        return all;
    }

    /** A settings text, then the port as two bytes low first, then the tail. */
    private static byte[] settings(String text, int port, String tail) {
        // The settings text is encoded as UTF-8, so "Shöp" takes five bytes and the port is placed
        // after all of them.
        byte[] head = text.getBytes(StandardCharsets.UTF_8);
        byte[] all = Arrays.copyOf(head, head.length + 2 + tail.length());
        // The port goes low byte first: 9101 is 0x238D, so the bytes are 0x8D then 0x23; the cast
        // keeps only the low eight bits.
        all[head.length] = (byte) port;
        all[head.length + 1] = (byte) (port >> 8);
        // The tail is copied with tail.length() bytes, which matches only because every tail used
        // here is plain ASCII (";" or empty).
        System.arraycopy(tail.getBytes(StandardCharsets.US_ASCII), 0, all, head.length + 2, tail.length());
        return all;
    }

    private static String string(int id) {
        return app().getString(id);
    }

    private static SharedPreferences ethernetPrefs() {
        // The same preferences file and keys that EthernetActivity reads at start and writes after
        // a successful write.
        return app().getSharedPreferences("Gcube_NFC_Ethernet", Context.MODE_PRIVATE);
    }

    private static ShadowWifiManager wifi() {
        return shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE));
    }

    private static ScanResult network(String ssid, String capabilities) {
        // Fixed BSSID, signal -50 and frequency 2437 for every network; only the SSID and
        // capability string change from test to test.
        ScanResult result = ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", capabilities, -50, 2437);
        // The SSID is also set as raw UTF-8 bytes, so names such as "Shöp" come back the same from
        // getWifiSsid().
        result.setWifiSsid(WifiSsid.fromBytes(ssid.getBytes(StandardCharsets.UTF_8)));
        return result;
    }

    /** The phone is on this network, with a DHCP lease of 192.168.1.23/24 and gateway 192.168.1.1. */
    private static void connectedTo(String ssid) {
        // Supplicant state COMPLETED together with the SSID is what makes the phone count as
        // connected to that network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        wifi().setConnectionInfo(info);
        DhcpInfo lease = new DhcpInfo();
        // DhcpInfo stores addresses low byte first: 0x1701A8C0 gives the bytes C0 A8 01 17, which
        // is 192.168.1.23.
        lease.ipAddress = 0x1701A8C0;
        lease.gateway = 0x0101A8C0;
        lease.netmask = 0x00FFFFFF;
        wifi().setDhcpInfo(lease);
    }

    /** What Create handed to WiFiCreateActivity, as text. */
    private static String wifiSent() {
        // ISO-8859-1 turns every byte into one char, so prefixes and substrings can be compared
        // without any byte being rejected as invalid UTF-8.
        return new String(WiFiCreateActivity.WIFi_CONFIG_Data, StandardCharsets.ISO_8859_1);
    }

    // Ethernet (menu entry 05)

    @Test
    public void ethernetStartsFromStoredSettingsWritesThemAndStoresTheEdits() {
        // commit() writes synchronously, so the values are already stored when the screen reads
        // them in onCreate.
        ethernetPrefs().edit().putString("Ethernet_IPADDR", "10.1.2.3").putString("Ethernet_SUBNET", "255.255.0.0")
                .putString("Ethernet_GATEWAY", "10.1.0.1").putString("Ethernet_PORT", "9100").commit();
        EthernetActivity screen = fromMenu(R.id.ib_mainmenu05, EthernetActivity.class).get();
        assertEquals("10.1.2.3", text(screen, R.id.editText001));
        assertEquals("255.255.0.0", text(screen, R.id.editText002));
        assertEquals("10.1.0.1", text(screen, R.id.editText003));
        assertEquals("9100", text(screen, R.id.editText004));

        type(screen, R.id.editText001, "10.1.2.40");
        type(screen, R.id.editText004, "9101");
        // Create must start the write screen for a result with request code 6001; only a RESULT_OK
        // coming back makes the screen store the edits.
        click(screen, R.id.imageView_Create);
        ShadowActivity.IntentForResult create = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(6001, create.requestCode);
        ActivityController<EthernetCreateActivity> writer =
                Robolectric.buildActivity(EthernetCreateActivity.class, create.intent).setup();
        // The counter byte at index 33 starts at 5, so after the write the page must show the
        // raised value 6 next to the old one.
        serviceFlags(33, 5);
        tap(writer, printer.tag());

        // After the write, bytes 32 to 35 of page 0 must read 0x59, the new counter 6, 0x4E and
        // the earlier value 5.
        assertArrayEquals(new byte[] {0x59, 6, 0x4E, 5}, Arrays.copyOfRange(printer.page(0), 32, 36));
        // D0 means DHCP is off here, and the typed port 9101 follows the P marker as two binary
        // bytes.
        byte[] sent = settings(";D0;I10.1.2.40;M255.255.0.0;G10.1.0.1;P", 9101, ";");
        // The payload built from the same counter value, 6, must fill page 7 exactly.
        assertArrayEquals(PayloadUtil.MakePayload((byte) 0x43, (byte) 6, sent.length, sent), printer.page(7));
        assertTrue(writer.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(writer.get()).getResultCode());

        // The result is passed back by hand because Robolectric does not deliver it between the
        // two controllers.
        shadowOf(screen).receiveResult(create.intent, Activity.RESULT_OK, null);
        assertEquals("10.1.2.40", ethernetPrefs().getString("Ethernet_IPADDR", null));
        assertEquals("255.255.0.0", ethernetPrefs().getString("Ethernet_SUBNET", null));
        assertEquals("10.1.0.1", ethernetPrefs().getString("Ethernet_GATEWAY", null));
        assertEquals("9101", ethernetPrefs().getString("Ethernet_PORT", null));
    }

    @Test
    public void ethernetWithDhcpSendsD1AndLocksTheAddresses() {
        EthernetActivity screen = fromMenu(R.id.ib_mainmenu05, EthernetActivity.class).get();
        // A click on the label also ticks the checkbox; the address fields lock, but the port
        // stays editable.
        click(screen, R.id.textViewDHCP);
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_dhcp)).isChecked());
        assertFalse(screen.findViewById(R.id.editText001).isEnabled());
        assertTrue(screen.findViewById(R.id.editText004).isEnabled());

        click(screen, R.id.imageView_Create);
        ActivityController<EthernetCreateActivity> writer = Robolectric.buildActivity(EthernetCreateActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup();
        tap(writer, printer.tag());
        byte[] sent = settings(";D1;I192.168.0.101;M255.255.255.0;G192.168.0.1;P", 6001, ";");
        // The printer's page 0 was never set here, and the expected counter in the payload is 1.
        assertArrayEquals(PayloadUtil.MakePayload((byte) 0x43, (byte) 1, sent.length, sent), printer.page(7));
    }

    @Test
    public void ethernetRefusesPortsOutOfRange() {
        EthernetActivity screen = fromMenu(R.id.ib_mainmenu05, EthernetActivity.class).get();
        // A value above 65535 is refused while typing, so the field keeps the default 6001.
        type(screen, R.id.editText004, "65536");
        assertEquals("6001", text(screen, R.id.editText004));
        // Both a port below 3000 and an empty field must give the least-port toast and start
        // nothing.
        for (String port : new String[] {"2999", ""}) {
            // The toast list is reset in each round, so the latest toast can only come from this
            // round's click.
            ShadowToast.reset();
            type(screen, R.id.editText004, port);
            click(screen, R.id.imageView_Create);
            assertEquals(string(R.string.Text_LeastPortNumber), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void ethernetWriteFailureKeepsTheScreenAndStoresNothing() {
        EthernetActivity screen = fromMenu(R.id.ib_mainmenu05, EthernetActivity.class).get();
        type(screen, R.id.editText001, "10.9.9.9");
        click(screen, R.id.imageView_Create);
        ShadowActivity.IntentForResult create = shadowOf(screen).getNextStartedActivityForResult();
        ActivityController<EthernetCreateActivity> writer =
                Robolectric.buildActivity(EthernetCreateActivity.class, create.intent).setup();
        // takeAway makes the tag unreachable, so the write fails when the tag is tapped.
        printer.takeAway();
        tap(writer, printer.tag());

        assertEquals("Write ethernet-setting fail", ((TextView) ShadowToast.getLatestToast().getView()).getText());
        // On failure the write screen stays open, waiting for another tap.
        assertFalse(writer.get().isFinishing());
        // A cancelled result must leave the preferences untouched, even though the IP field was
        // edited.
        shadowOf(screen).receiveResult(create.intent, Activity.RESULT_CANCELED, null);
        assertFalse(ethernetPrefs().contains("Ethernet_IPADDR"));
    }

    // Wi-Fi (menu entry 09)

    @Test
    public void wifiListsScannedNetworksPreselectsTheConnectedOneAndWritesIt() {
        // With fine location granted, no explainer dialog appears and the scan results can be
        // listed.
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION);
        // The scan holds an open network, a network with an empty name and a WPA2 network whose
        // name is not ASCII.
        wifi().setScanResults(Arrays.asList(network("Cafe", "[ESS]"), network("", "[ESS]"),
                network("Sh\u00f6p", "[WPA2-PSK-CCMP][ESS]")));
        connectedTo("Sh\u00f6p");
        WiFiActivity screen = fromMenu(R.id.ib_mainmenu09, WiFiActivity.class).get();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("Access Dialog"));

        Spinner ssids = screen.findViewById(R.id.spinnerSSID);
        // The network with the empty name is left out, so only two entries remain.
        assertEquals(2, ssids.getCount());
        // The network the phone is connected to is selected first, at position 1.
        assertEquals(1, ssids.getSelectedItemPosition());
        assertEquals("Sh\u00f6p", ((TextView) ssids.getSelectedView().findViewById(R.id.tvName)).getText());
        // The printer address is proposed in the lease's subnet with host 192, and mask and
        // gateway are taken from the lease.
        assertEquals("192.168.1.192", text(screen, R.id.editText001));
        assertEquals("255.255.255.0", text(screen, R.id.editText002));
        assertEquals("192.168.1.1", text(screen, R.id.editText003));

        type(screen, R.id.editTextKey, "secret123");
        click(screen, R.id.imageView_Create);
        // Wi-Fi Create starts its write screen without asking for a result, so
        // getNextStartedActivity is used here.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WiFiCreateActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<WiFiCreateActivity> writer =
                Robolectric.buildActivity(WiFiCreateActivity.class, next).setup();
        // The Wi-Fi counter sits at index 17; starting from 20, the write must raise it to 21.
        serviceFlags(17, 20);
        tap(writer, printer.tag());

        assertArrayEquals(new byte[] {0x59, 21, 0x4E, 20}, Arrays.copyOfRange(printer.page(0), 16, 20));
        // T311 is the code for WPA2-PSK-CCMP, taken from the table in the next test; the port 9100
        // ends the payload with no tail.
        byte[] sent = settings(";SSh\u00f6p;T311;Ksecret123;D0;I192.168.1.192;M255.255.255.0;G192.168.1.1;P", 9100, "");
        // The payload is longer than one page, so pages 5 and 6 are compared together.
        assertArrayEquals(PayloadUtil.MakePayload((byte) 0x41, (byte) 21, sent.length, sent), pages(5, 2));
        assertTrue(writer.get().isFinishing());
    }

    @Test
    public void wifiSecurityCodeFollowsTheChosenNetworkAndDhcpFollowsItsBox() {
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION);
        // Each capability string is paired with the security code at the same index in codes.
        String[] capabilities = {"[WPA-PSK-CCMP][WPA2-PSK-CCMP]", "[WPA-PSK-TKIP]", "[WPA2-PSK-CCMP]",
                "[WPA2-PSK-TKIP]", "[ESS]"};
        String[] codes = {";T211", ";T200", ";T311", ";T300", ";T000"};
        ScanResult[] found = new ScanResult[capabilities.length];
        for (int i = 0; i < found.length; i++) {
            found[i] = network("Net" + i, capabilities[i]);
        }
        wifi().setScanResults(Arrays.asList(found));
        WiFiActivity screen = fromMenu(R.id.ib_mainmenu09, WiFiActivity.class).get();
        Spinner ssids = screen.findViewById(R.id.spinnerSSID);
        for (int i = 0; i < codes.length; i++) {
            ssids.setSelection(i);
            // Each Create overwrites WIFi_CONFIG_Data, so wifiSent() always reads the text for the
            // network selected just before.
            click(screen, R.id.imageView_Create);
            // With no key typed, an empty K field comes right after the security code.
            assertTrue(wifiSent(), wifiSent().startsWith(";SNet" + i + codes[i] + ";K;D0;I"));
        }

        // Ticking DHCP locks the address fields and turns D0 into D1 in the text that is sent.
        click(screen, R.id.cb_dhcp);
        assertFalse(screen.findViewById(R.id.editText001).isEnabled());
        click(screen, R.id.imageView_Create);
        assertTrue(wifiSent(), wifiSent().contains(";D1;I"));
    }

    @Test
    public void wifiApModeDefaultSendsThePrintersOwnNetwork() {
        WiFiActivity screen = fromMenu(R.id.ib_mainmenu09, WiFiActivity.class).get();
        // In AP mode the DHCP label is reused to show the text_default string.
        click(screen, R.id.textViewAp);
        assertEquals(string(R.string.text_default), text(screen, R.id.textViewDHCP));
        // Ticking the box in AP mode fills in the printer's own SSID and locks the key field.
        click(screen, R.id.cb_dhcp);
        assertEquals("Gcube Wi-Fi Printer", text(screen, R.id.edittextSSID));
        assertFalse(screen.findViewById(R.id.editTextKey).isEnabled());

        click(screen, R.id.imageView_Create);
        assertEquals(WiFiCreateActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The default AP settings send the fixed key and the 192.168.0.x addresses; no ssid was
        // scanned, yet Create still starts.
        assertArrayEquals(settings(";L1;H6;SGcube Wi-Fi Printer;T300;K1234567890;D0;I192.168.0.192"
                + ";M255.255.255.0;G192.168.0.1;P", 9100, ""), WiFiCreateActivity.WIFi_CONFIG_Data);
    }

    @Test
    public void wifiApModeCustomNeedsAKeyOfEightCharacters() {
        WiFiActivity screen = fromMenu(R.id.ib_mainmenu09, WiFiActivity.class).get();
        // The custom AP checkbox unlocks the SSID, key and address fields for manual entry.
        click(screen, R.id.cb_apmode);
        type(screen, R.id.edittextSSID, "Caf\u00e9 2");
        type(screen, R.id.editTextKey, "1234567");
        type(screen, R.id.editText001, "10.0.0.192");
        type(screen, R.id.editText002, "255.0.0.0");
        type(screen, R.id.editText003, "10.0.0.1");
        ((Spinner) screen.findViewById(R.id.Spinner005)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.Spinner006)).setSelection(4);
        // A seven-character key is refused with the Text_Enterpassword toast, and nothing is
        // started.
        click(screen, R.id.imageView_Create);
        assertEquals(string(R.string.Text_Enterpassword), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        type(screen, R.id.editTextKey, "12345678");
        // A valid key lets the check move on to the port, where an empty field gives the
        // least-port toast.
        type(screen, R.id.editText004, "");
        click(screen, R.id.imageView_Create);
        assertEquals(string(R.string.Text_LeastPortNumber), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        type(screen, R.id.editText004, "9100");
        click(screen, R.id.imageView_Create);
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        // Spinner positions 2 and 4 come out as L2 and H3; the custom SSID is sent as UTF-8 and
        // the key as typed.
        assertArrayEquals(settings(";L2;H3;SCaf\u00e9 2;T311;K12345678;D0;I10.0.0.192;M255.0.0.0;G10.0.0.1;P", 9100, ""),
                WiFiCreateActivity.WIFi_CONFIG_Data);
    }

    @Test
    public void wifiWithoutAnyNetworkSaysNoSsid() {
        // Permission is granted but no scan results are set, so the list is empty and Create only
        // shows text_no_ssid.
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION);
        WiFiActivity screen = fromMenu(R.id.ib_mainmenu09, WiFiActivity.class).get();
        click(screen, R.id.imageView_Create);
        assertEquals(string(R.string.text_no_ssid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void wifiExplainsTheLocationPermissionAndNextAsksForIt() {
        // With location denied, opening the screen shows the explainer fragment tagged "Access
        // Dialog" instead of scanning.
        shadowOf(app()).denyPermissions(ACCESS_FINE_LOCATION);
        WiFiActivity screen = fromMenu(R.id.ib_mainmenu09, WiFiActivity.class).get();
        MessageAccessFragment explainer =
                (MessageAccessFragment) screen.getSupportFragmentManager().findFragmentByTag("Access Dialog");
        Dialog dialog = explainer.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.mesg_location_access),
                ((TextView) dialog.findViewById(R.id.tv_main_message)).getText().toString());

        dialog.findViewById(R.id.bt_next).performClick();
        // later(0) runs the posted work, so the dismissal and the permission request have both
        // happened before the checks.
        later(0);
        assertFalse(dialog.isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // Allowed: the networks are listed now.
        wifi().setScanResults(Arrays.asList(network("Shop", "[WPA2-PSK-CCMP]")));
        // Permission is granted on the shadow first, so that a later check by the screen also sees
        // it.
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION);
        // Reporting the grant through the callback makes the screen scan again and fill the
        // spinner.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, ((Spinner) screen.findViewById(R.id.spinnerSSID)).getCount());
    }
}
