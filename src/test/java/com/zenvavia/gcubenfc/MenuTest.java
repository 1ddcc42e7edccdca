/*
 * Robolectric tests cover the main menu's nine entries and the shared chrome of every BaseActivity
 * screen: the home button, the side-menu drawer and the side-menu items. The screens are started
 * from a tap intent carrying a printer tag, and the same Tag object is expected to be passed on by
 * each menu entry and by each home button. The activity list is read from the package manifest, so
 * adding or removing a BaseActivity screen changes the expected count of 34. The side-menu items
 * are checked through the toasts they show and the intents they start, and the manual screen
 * through the PDF name it sets as its content description.
 */
package com.zenvavia.gcubenfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import nfcstub.StandInTag;

/** The main menu and the side menu that every screen carries. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTest {
    /**
     * One tag per test, compared by identity with assertSame against what the screens pass on.
     */
    private Tag tag;

    @Before
    public void setUp() {
        nfc(true);
        // NFC is switched on before the tag is made, so the screens built from tap intents find an
        // enabled adapter.
        tag = StandInTag.printer().tag();
    }

    private static Intent started(Activity from) {
        // Takes the oldest activity start still queued, so each call pops exactly one start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void eachMainMenuEntryOpensItsScreenWithTheTag() throws Exception {
        // MainActivity is started from a tap intent, so it holds the tag it is expected to pass
        // on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapIntent(tag)).setup().get();
        Class<?>[] screens = {DeviceActivity.class, ErrorCheckTagActivity.class, ReportActivity.class,
                NfcTagActivity.class, EthernetActivity.class, BluetoothCheckActivity.class,
                CouponActivity.class, ReceiptActivity.class, WiFiActivity.class};
        int[] icons = {R.id.ib_mainmenu01, R.id.ib_mainmenu02, R.id.ib_mainmenu03, R.id.ib_mainmenu04,
                R.id.ib_mainmenu05, R.id.ib_mainmenu06, R.id.ib_mainmenu07, R.id.ib_mainmenu08,
                R.id.ib_mainmenu09};
        for (int i = 0; i < screens.length; i++) {
            // Both the icon and its text label must start the same screen; MAIN_LABELS lists the
            // labels in menu order.
            for (int id : new int[] {icons[i], MAIN_LABELS[i]}) {
                main.findViewById(id).performClick();
                Intent intent = started(main);
                assertEquals(screens[i].getName(), intent.getComponent().getClassName());
                // The menu passes the very Tag object it received, not a copy.
                assertSame(tag, intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
            }
            // Each screen must also build from a plain intent without a tag, and still include the
            // drawer layout.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class),
                    new Intent(main, screens[i])).setup().get();
            assertNotNull(screen.findViewById(R.id.DrawerLayout01));
        }
    }

    @Test
    public void longPressOnBluetoothOpensOnlyTheBluetoothSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapIntent(tag)).setup().get();
        View bluetooth = main.findViewById(R.id.ib_mainmenu06);
        // performLongClick returns true only when the long click is handled.
        assertTrue(bluetooth.performLongClick());
        assertEquals(BluetoothActivity.class.getName(), started(main).getComponent().getClassName());
        // The long press must not also start the screen that a plain click opens.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void everyScreenGoesHomeWithTheTagAndOpensItsDrawer() throws Exception {
        List<Class<? extends BaseActivity>> screens = new ArrayList<>();
        // The activities listed in the manifest are the source, so every registered BaseActivity
        // screen is checked.
        for (ActivityInfo info : app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            Class<?> type = Class.forName(info.name);
            if (BaseActivity.class.isAssignableFrom(type)) {
                screens.add(type.asSubclass(BaseActivity.class));
            }
        }
        // The count guards against screens being added or removed without this loop covering them.
        assertEquals(34, screens.size());
        ReceiptPrintActivity.mPrintReceipt = "A receipt".getBytes(); // as the receipt list sets it
        int holdingTheTag = 0;
        for (Class<? extends BaseActivity> type : screens) {
            BaseActivity screen = Robolectric.buildActivity(type, tapIntent(tag)).setup().get();
            // Counts the screens that keep the tapped tag; the final check expects more than 20 of
            // the 34.
            holdingTheTag += screen.mtag == tag ? 1 : 0;
            screen.findViewById(R.id.imageView_home).performClick();
            Intent home = started(screen);
            assertEquals(type.getName(), MainActivity.class.getName(), home.getComponent().getClassName());
            assertSame(screen.mtag, home.getParcelableExtra(NfcAdapter.EXTRA_TAG));
            // CLEAR_TOP is needed so that going home drops the screens stacked above MainActivity.
            assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

            screen.findViewById(R.id.imageView_menu).performClick();
            DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.DrawerLayout01);
            // The drawer slides open through scheduled frames: one second of clock, one final
            // computeScroll, then the posted work, and only then is it fully open.
            later(1000);
            drawer.computeScroll(); // the frame that ends the slide
            later(0);
            // The screen's class name is the failure message, so a failing screen is named in the
            // report.
            assertTrue(type.getName(), drawer.isDrawerOpen(screen.findViewById(R.id.sidemenu01)));
        }
        assertTrue(holdingTheTag > 20);
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void sideMenuItemsShowVersionAndContactAndOpenTheirPages() {
        // No tap intent here, since the side-menu items do not need a tag.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.textViewS1).performClick();
        // The version is checked only as part of the toast text, so the surrounding wording may
        // change.
        assertTrue(toastText().contains("Version : v1.0.6"));
        main.findViewById(R.id.imageView04).performClick();
        assertTrue(toastText().contains(main.getString(R.string.text_contact_company)));

        main.findViewById(R.id.imageView03).performClick();
        Intent web = started(main);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The website item opens a browser view of the address stored in the url_sam4s_com string.
        assertEquals(main.getString(R.string.url_sam4s_com), web.getDataString());

        main.findViewById(R.id.imageView02).performClick();
        assertEquals(ManualActivity.class.getName(), started(main).getComponent().getClassName());

        int[] items = {R.id.textViewS5, R.id.textViewS6};
        Class<?>[] pages = {PrivacyStamentActivity.class, LicenseViewActivity.class};
        String[] assets = {"privacystatement.html", "apachelicense.html"};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            // These two pages are started through the application context, so their intents are
            // queued on the application's shadow and not on the activity's.
            Intent intent = shadowOf(app()).getNextStartedActivity();
            assertEquals(pages[i].getName(), intent.getComponent().getClassName());
            Activity page = Robolectric.buildActivity(pages[i].asSubclass(Activity.class), intent).setup().get();
            // Each page loads its HTML from the app's assets into the webview_help view.
            assertEquals("file:///android_asset/" + assets[i],
                    shadowOf((WebView) page.findViewById(R.id.webview_help)).getLastLoadedUrl());
        }
    }

    @Test
    public void manualShowsTheEnglishGuide() {
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
        // The manual view carries the chosen file name as its content description, which shows
        // which language was picked.
        assertEquals("GCube_NFC_UserGuide_EN.pdf",
                ((PDFView) manual.findViewById(R.id.pdfview_manual)).getContentDescription());
    }

    @Test
    @Config(qualifiers = "ko")
    public void manualShowsTheKoreanGuideUnderAKoreanLocale() {
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
        assertEquals("GCube_NFC_UserGuide_KR.pdf",
                ((PDFView) manual.findViewById(R.id.pdfview_manual)).getContentDescription());
    }
}
