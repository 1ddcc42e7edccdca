/*
 * Robolectric tests cover the NFC tag menu (MainActivity entry 04). Each entry screen builds an
 * NDEF message and starts NfcTagCreateActivity, which writes it to a StandInTag on tap and stores
 * it in the NdefDbOpenHelper history. The written helper checks the shared steps: the toast, the
 * closing screen, the new history row and the single record, and then returns that record for the
 * checks specific to each record type. Scanned Wi-Fi networks and installed packages are shadowed
 * to feed the Wi-Fi and app-launcher pickers. The history screen is tested for rewriting and
 * deleting rows, and the erase screen for each tag kind it handles.
 */
package com.zenvavia.gcubenfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nfcstub.StandInTag;

/** The NFC tag menu's jobs: NDEF records written to the tapped tag, the history, erasing. */
@RunWith(RobolectricTestRunner.class)
public class NdefTagTest extends AppTest {
    @Before
    public void setUp() {
        nfc(true);
        // NfcTagCreateActivity keeps the message and its type in static fields, so they are
        // cleared before each test.
        NfcTagCreateActivity.SetNdefMessage(null);
        NfcTagCreateActivity.SetMsgType(0);
    }

    /** Opens an entry of the tag menu (MainActivity entry 04) and the screen it starts. */
    private static <T extends Activity> ActivityController<T> menu(int entry, Class<T> screen) {
        // A fresh tag menu is built on every call, and the entry's click supplies the intent for
        // the screen it starts.
        return open(Robolectric.buildActivity(NfcTagActivity.class).setup().get(), entry, screen);
    }

    private static <T extends Activity> T open(int entry, Class<T> screen) {
        return menu(entry, screen).get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static ActivityController<NfcTagCreateActivity> startedCreate(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Null means the screen refused to start a write, which the empty-field tests rely on.
        if (next == null) {
            return null;
        }
        assertEquals(NfcTagCreateActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(NfcTagCreateActivity.class, next).setup();
    }

    /** Presses the screen's create button: the write screen it starts, or null. */
    private static ActivityController<NfcTagCreateActivity> create(Activity screen) {
        screen.findViewById(R.id.imageView_Create).performClick();
        return startedCreate(screen);
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** The history database, oldest first: type | info | message. */
    private static List<String> history() throws Exception {
        // A separate helper opens the same database that the screens write to, so rows added by
        // earlier steps are visible.
        NdefDbOpenHelper db = new NdefDbOpenHelper(app()).open();
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.getAllColumns()) {
            while (c.moveToNext()) {
                // Each row is rebuilt into an NdefMessage from its stored blob, so the stored
                // bytes must parse as NDEF.
                rows.add(c.getString(c.getColumnIndex("NdefType")) + " | " + c.getString(c.getColumnIndex("NdefInfo"))
                        + " | " + new NdefMessage(c.getBlob(c.getColumnIndex("NdefData"))));
            }
        }
        db.close();
        return rows;
    }

    /**
     * Presses create and taps an NDEF tag: checks the write is announced, closes the screen and
     * is stored with its type and info; returns the single record the tag holds.
     */
    private static NdefRecord written(Activity screen, String type, String info) throws Exception {
        // The row count before the write shows where the new row must appear, since rows come back
        // oldest first.
        int stored = history().size();
        ActivityController<NfcTagCreateActivity> create = create(screen);
        // A 1024-byte NDEF tag is big enough for every message these tests write.
        StandInTag tag = StandInTag.ndef(1024);
        tap(create, tag.tag());
        assertEquals(app().getString(R.string.text_write_ndef_tag), toast());
        assertTrue(create.get().isFinishing());
        List<String> rows = history();
        assertEquals(stored + 1, rows.size());
        // The new row must hold the same message the tag now carries, together with its type and
        // info text.
        assertEquals(type + " | " + info + " | " + tag.message(), rows.get(stored));
        assertEquals(1, tag.message().getRecords().length);
        return tag.message().getRecords()[0];
    }

    @Test
    public void writesUriWithItsPrefixCode() throws Exception {
        NfcUriActivity screen = open(R.id.ib_mainmenu01, NfcUriActivity.class);
        ((Spinner) screen.findViewById(R.id.spinnerURN)).setSelection(4);
        type(screen, R.id.editTextURNField, "example.com/a");

        // The history info joins the prefix and the address with a space, while the record itself
        // has none.
        NdefRecord record = written(screen, "URI", "https:// example.com/a");
        assertEquals(NdefRecord.TNF_WELL_KNOWN, record.getTnf());
        // The first payload byte is the prefix code; the rest of the address follows it.
        assertEquals(0x04, record.getPayload()[0]);
        assertEquals("https://example.com/a", record.toUri().toString());
    }

    @Test
    public void everyUriPrefixHasItsNfcForumCode() {
        NfcUriActivity screen = open(R.id.ib_mainmenu01, NfcUriActivity.class);
        Spinner prefixes = screen.findViewById(R.id.spinnerURN);
        type(screen, R.id.editTextURNField, "x");
        // 0x24 entries: position 0 stands for no prefix, and positions 1 to 35 match the codes 1
        // to 35.
        assertEquals(0x24, prefixes.getCount());
        for (int i = 1; i < prefixes.getCount(); i++) {
            prefixes.setSelection(i);
            NdefRecord record = screen.createNdefMessage().getRecords()[0];
            assertEquals(i, record.getPayload()[0]);
            // the framework decodes the code with its own table
            assertEquals(prefixes.getItemAtPosition(i) + "x", record.toUri().toString());
        }
    }

    @Test
    public void writesContactAsVCard() throws Exception {
        NfcContactActivity screen = open(R.id.ib_mainmenu02, NfcContactActivity.class);
        // Importing contacts is turned off; the button only shows a toast and starts no picker.
        screen.findViewById(R.id.ib_getcontact).performClick();
        assertEquals("We have restricted the ability to import contacts. Enter these fields manually.", toast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        type(screen, R.id.view_name, "Ann Lee");
        type(screen, R.id.view_phone, "+4912345");
        type(screen, R.id.view_email, "ann@example.com");
        type(screen, R.id.view_address, "Main St 1");
        type(screen, R.id.view_website, "example.com");
        NdefRecord record = written(screen, "Contact", "Ann Lee");
        assertEquals(NdefRecord.TNF_MIME_MEDIA, record.getTnf());
        assertEquals("text/x-vCard", new String(record.getType(), StandardCharsets.US_ASCII));
        // The vCard keeps this exact field order and these line breaks; name, phone, email,
        // address and URL each land in a fixed field.
        assertEquals("BEGIN:VCARD\nVERSION:2.1\nN:;Ann Lee;;;\nFN:Ann Lee\nEMAIL;WORK:ann@example.com\n"
                + "ADR:Main St 1;;;;;;;\nTEL;CELL:+4912345\nURL:example.com\nEND:VCARD",
                new String(record.getPayload(), StandardCharsets.UTF_8));
    }

    @Test
    public void writesText() throws Exception {
        NfcTextActivity screen = open(R.id.ib_mainmenu03, NfcTextActivity.class);
        type(screen, R.id.textEdit_memo, "Grüße an alle");
        // The record must be a plain English text record; the non-ASCII text checks the encoding.
        assertEquals(NdefRecord.createTextRecord("en", "Grüße an alle"), written(screen, "TEXT", "Grüße an alle"));
    }

    @Test
    public void writesSmsLink() throws Exception {
        NfcSmsActivity screen = open(R.id.ib_mainmenu04, NfcSmsActivity.class);
        type(screen, R.id.view_tel, "+4912345");
        type(screen, R.id.view_msg, "call me");
        // The SMS record holds the number and the body as an sms: URI; the body is not escaped
        // here.
        assertEquals("sms:+4912345?body=call me", written(screen, "SMS", "+4912345").toUri().toString());
    }

    @Test
    public void writesEmailLink() throws Exception {
        NfcEmailActivity screen = open(R.id.ib_mainmenu06, NfcEmailActivity.class);
        type(screen, R.id.view_email, "ann@example.com");
        type(screen, R.id.view_subject, "Hi");
        type(screen, R.id.view_msg, "See you");
        // The email record escapes the space in the body as %20, and the subject becomes the
        // history info.
        assertEquals("mailto:ann@example.com?subject=Hi&body=See%20you",
                written(screen, "Email", "Hi").toUri().toString());
    }

    @Test
    public void emptyRequiredFieldWritesNothing() throws Exception {
        NfcUriActivity uri = open(R.id.ib_mainmenu01, NfcUriActivity.class);
        ((Spinner) uri.findViewById(R.id.spinnerURN)).setSelection(1);
        assertNull(create(uri));
        ((Spinner) uri.findViewById(R.id.spinnerURN)).setSelection(0); // no prefix chosen
        type(uri, R.id.editTextURNField, "example.com");
        assertNull(create(uri));

        NfcContactActivity contact = open(R.id.ib_mainmenu02, NfcContactActivity.class);
        type(contact, R.id.view_phone, "+4912345");
        // A contact without a name is refused even though a phone number is filled in.
        assertNull(create(contact));

        NfcSmsActivity sms = open(R.id.ib_mainmenu04, NfcSmsActivity.class);
        type(sms, R.id.view_msg, "call me");
        // An SMS without a number is refused.
        assertNull(create(sms));

        NfcEmailActivity email = open(R.id.ib_mainmenu06, NfcEmailActivity.class);
        type(email, R.id.view_subject, "Hi");
        assertNull(create(email));
        // None of the refused attempts may add a row to the history.
        assertTrue(history().isEmpty());
    }

    private static WifiManager wifi(boolean on, ScanResult... networks) {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // The screen reads both the Wi-Fi on/off state and the scan results, so each test sets
        // both.
        wifi.setWifiEnabled(on);
        shadowOf(wifi).setScanResults(Arrays.asList(networks));
        return wifi;
    }

    /** A scanned network as the platform gives it: from API 33 on its name is in getWifiSsid(). */
    private static ScanResult network(String ssid, String capabilities) {
        // Here the fourth and fifth arguments are 2412 and -50, the other way round from the
        // Ethernet and Wi-Fi test's helper.
        ScanResult network = ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", capabilities, 2412, -50);
        network.setWifiSsid(WifiSsid.fromBytes(ssid.getBytes(StandardCharsets.UTF_8)));
        return network;
    }

    /** The value of a WSC attribute, looked for inside the credential too. */
    private static byte[] attribute(byte[] tlvs, int type) {
        // Each entry is a big-endian two-byte type and two-byte length followed by the value; the
        // loop stops when fewer than four bytes remain for a header.
        for (int i = 0; i + 4 <= tlvs.length; ) {
            int t = (tlvs[i] & 0xFF) << 8 | tlvs[i + 1] & 0xFF;
            int length = (tlvs[i + 2] & 0xFF) << 8 | tlvs[i + 3] & 0xFF;
            byte[] value = Arrays.copyOfRange(tlvs, i + 4, i + 4 + length);
            // A match on the outer level is returned before any descent, so an outer attribute
            // wins over one inside the credential.
            if (t == type) {
                return value;
            }
            // On reaching the credential the search continues only inside it; attributes after the
            // credential are never looked at.
            if (t == 0x100E) {
                return attribute(value, type);
            }
            i += 4 + length;
        }
        // Null when the type is not found, which makes the byte-array assertions fail with a clear
        // message.
        return null;
    }

    @Test
    public void writesWiFiCredentialOfTheChosenNetwork() throws Exception {
        WifiManager wifi = wifi(true, network("Cafe", "[WPA2-PSK-CCMP][ESS]"), network("Home", "[WPA2-PSK-CCMP][ESS]"));
        WifiInfo current = ShadowWifiInfo.newInstance();
        shadowOf(current).setSSID("Home");
        shadowOf(current).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(current);

        NfcWiFiActivity screen = open(R.id.ib_mainmenu07, NfcWiFiActivity.class);
        Spinner networks = screen.findViewById(R.id.spinnerSSID);
        assertEquals(2, networks.getCount());
        assertEquals("Cafe", networks.getItemAtPosition(0));
        // The connected network is selected even though it comes second in the scan.
        assertEquals("Home", networks.getSelectedItem()); // the phone's network is preselected
        type(screen, R.id.editTextPin, "secret12");

        NdefRecord record = written(screen, "WiFI Link", "Home");
        assertEquals("application/vnd.wfa.wsc", record.toMimeType());
        // 0x1045 holds the SSID and 0x1027 the typed key, both checked as UTF-8 inside the
        // credential.
        assertEquals("Home", new String(attribute(record.getPayload(), 0x1045), StandardCharsets.UTF_8));
        assertEquals("secret12", new String(attribute(record.getPayload(), 0x1027), StandardCharsets.UTF_8));
    }

    @Test
    public void wifiEncryptionFollowsTheScannedCapabilities() {
        wifi(true, network("Open", "[ESS]"), network("Wep", "[WEP][ESS]"), network("Wpa", "[WPA-PSK-TKIP][ESS]"));
        NfcWiFiActivity screen = open(R.id.ib_mainmenu07, NfcWiFiActivity.class);
        Spinner networks = screen.findViewById(R.id.spinnerSSID);
        // The two-byte encryption value follows the capability string: open gives 1, WEP gives 2
        // and WPA gives 8.
        byte[][] encryption = {{0, 1}, {0, 2}, {0, 8}}; // none, WEP, WPA
        for (int i = 0; i < 3; i++) {
            networks.setSelection(i);
            // convertToNdefMessage is called directly, so no tag tap or history row is involved.
            byte[] payload = screen.convertToNdefMessage().getRecords()[0].getPayload();
            assertEquals(networks.getSelectedItem(), new String(attribute(payload, 0x1045), StandardCharsets.UTF_8));
            assertArrayEquals(encryption[i], attribute(payload, 0x100F));
        }
    }

    @Test
    public void wifiOffIsRestoredAndNoNetworkWritesNothing() {
        // With Wi-Fi off the screen still lists the scanned network, and Wi-Fi must be off again
        // afterwards.
        WifiManager wifi = wifi(false, network("Home", "[ESS]"));
        NfcWiFiActivity screen = open(R.id.ib_mainmenu07, NfcWiFiActivity.class);
        assertEquals("Home", ((Spinner) screen.findViewById(R.id.spinnerSSID)).getSelectedItem());
        assertFalse(wifi.isWifiEnabled());

        // Wi-Fi is now on but the scan is empty, so with no network selected Create starts
        // nothing.
        wifi(true);
        assertNull(create(open(R.id.ib_mainmenu07, NfcWiFiActivity.class)));
    }

    private static void install(String pkg, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel supplies the app name shown in the picker.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        // Only packages with a launcher activity are offered; a package without one is installed
        // but must not appear.
        if (launchable) {
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = pkg;
            launcher.activityInfo.name = pkg + ".Main";
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
        }
    }

    @Test
    public void writesAppLauncherOfTheChosenApp() throws Exception {
        install("com.example.zeta", "Zeta", true);
        install("com.example.hidden", "Hidden", false);
        install("com.example.alpha", "alpha", true);
        NfcAALActivity screen = open(R.id.ib_mainmenu08, NfcAALActivity.class);
        Adapter apps = ((Spinner) screen.findViewById(R.id.view_aal)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < apps.getCount(); i++) {
            names.add(((AppInfo) apps.getItem(i)).mAppName);
        }
        // The list ignores case when sorting, puts this app among the others and leaves out the
        // package without a launcher.
        assertEquals(Arrays.asList("alpha", "NFC Printer Setup", "Zeta"), names);

        ((Spinner) screen.findViewById(R.id.view_aal)).setSelection(2);
        // Position 2 is Zeta, written as an Android application record for its package name.
        assertEquals(NdefRecord.createApplicationRecord("com.example.zeta"), written(screen, "App Launcher", "Zeta"));
    }

    @Test
    public void tooLargeOrLostTagIsNotWritten() throws Exception {
        NfcTextActivity screen = open(R.id.ib_mainmenu03, NfcTextActivity.class);
        // A 100-character text does not fit on a 64-byte tag, so the write fails, the screen
        // closes and the tag stays empty.
        type(screen, R.id.textEdit_memo, new String(new char[100]).replace('\0', 'x'));
        ActivityController<NfcTagCreateActivity> create = create(screen);
        StandInTag small = StandInTag.ndef(64);
        tap(create, small.tag());
        assertEquals(app().getString(R.string.text_ndef_write_fail), toast());
        assertTrue(create.get().isFinishing());
        assertNull(small.message());

        create = create(screen);
        StandInTag lost = StandInTag.ndef(1024);
        lost.takeAway();
        // A lost tag gives no toast; the toast count before and after the tap shows that none was
        // added.
        int toasts = ShadowToast.shownToastCount();
        tap(create, lost.tag());
        assertEquals(toasts, ShadowToast.shownToastCount());
        // After a lost tag the screen stays open, and the same controller is reused for the next
        // tap.
        assertFalse(create.get().isFinishing());
        // Neither the failed write nor the lost tag may add a history row.
        assertTrue(history().isEmpty());

        StandInTag good = StandInTag.ndef(1024); // the screen waits for another tap
        tap(create, good.tag());
        assertEquals(1, history().size());
        assertEquals(1, good.message().getRecords().length);
    }

    @Test
    public void formatableTagIsFormattedWithTheMessageAndItIsStored() throws Exception {
        NfcTextActivity screen = open(R.id.ib_mainmenu03, NfcTextActivity.class);
        type(screen, R.id.textEdit_memo, "Hello");
        // A formatable tag has no NDEF yet, so the message is written while the tag is formatted.
        StandInTag tag = StandInTag.formatable();
        ActivityController<NfcTagCreateActivity> create = create(screen);
        tap(create, tag.tag());
        assertEquals(app().getString(R.string.text_write_formatable_tag), toast());
        assertEquals(new NdefMessage(NdefRecord.createTextRecord("en", "Hello")), tag.message());
        assertTrue(create.get().isFinishing());
        assertEquals(Arrays.asList("TEXT | Hello | " + tag.message()), history());
    }

    private static View row(ListView list, int position) {
        // Rows are built straight from the adapter, so their buttons can be clicked without laying
        // out the list.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position) {
        View row = row(list, position);
        return ((TextView) row.findViewById(R.id.tv_ndeftype)).getText() + " | "
                + ((TextView) row.findViewById(R.id.tv_ndefcontent)).getText();
    }

    @Test
    public void historyListsNewestFirstRewritesAndDeletes() throws Exception {
        NfcTextActivity text = open(R.id.ib_mainmenu03, NfcTextActivity.class);
        type(text, R.id.textEdit_memo, "first");
        NdefRecord first = written(text, "TEXT", "first");
        NfcSmsActivity sms = open(R.id.ib_mainmenu04, NfcSmsActivity.class);
        type(sms, R.id.view_tel, "123");
        written(sms, "SMS", "123");
        NdefDbOpenHelper db = new NdefDbOpenHelper(app()).open();
        // getMatchName finds a row by its info text, here the SMS number.
        try (Cursor match = db.getMatchName("123")) {
            assertEquals(1, match.getCount());
        }
        db.close();

        NfcDatasetActivity screen = open(R.id.ib_mainmenu09, NfcDatasetActivity.class);
        ListView list = screen.findViewById(R.id.main_listView);
        // The history screen lists rows newest first, the reverse of the database order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("SMS | 123", rowText(list, 0));
        assertEquals("TEXT | first", rowText(list, 1));

        // Write on the older text row starts the write screen with that row's message.
        row(list, 1).findViewById(R.id.btn_write).performClick();
        StandInTag tag = StandInTag.ndef(1024);
        tap(startedCreate(screen), tag.tag());
        assertEquals(new NdefMessage(first), tag.message());
        // Rewriting from the history does not add another row.
        assertEquals(2, history().size());

        // Deleting a row removes it both from the list and from the database.
        row(list, 0).findViewById(R.id.btn_delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("TEXT | first", rowText(list, 0));
        assertEquals(Arrays.asList("TEXT | first | " + tag.message()), history());

        // AddNdefMessage stores a row with empty type and info text, as the expected " |  | " row
        // shows.
        screen.AddNdefMessage(new NdefMessage(first));
        assertEquals(Arrays.asList("TEXT | first | " + tag.message(), " |  | " + tag.message()), history());
    }

    @Test
    public void eraseEmptiesNdefTagAndFormatsFormatableOne() {
        // Erasing leaves a message with a single TNF_EMPTY record, both on NDEF and on formatable
        // tags.
        NdefMessage empty = new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null));
        ActivityController<NfcEraseActivity> erase = menu(R.id.ib_mainmenu05, NfcEraseActivity.class);
        StandInTag lost = StandInTag.ndef(64);
        lost.takeAway();
        // A lost tag and then the printer tag each leave the erase screen open, waiting for a tag
        // it can erase.
        tap(erase, lost.tag());
        assertFalse(erase.get().isFinishing());
        tap(erase, StandInTag.printer().tag());
        assertFalse(erase.get().isFinishing());
        StandInTag tag = StandInTag.ndef(64);
        tap(erase, tag.tag());
        assertEquals("Empty - Tag", toast());
        assertTrue(erase.get().isFinishing());
        assertEquals(empty, tag.message());

        erase = menu(R.id.ib_mainmenu05, NfcEraseActivity.class);
        // A new erase screen is opened, because the first one has already finished.
        StandInTag formatable = StandInTag.formatable();
        tap(erase, formatable.tag());
        assertEquals("Format - Tag", toast());
        assertTrue(erase.get().isFinishing());
        assertEquals(empty, formatable.message());
    }
}
