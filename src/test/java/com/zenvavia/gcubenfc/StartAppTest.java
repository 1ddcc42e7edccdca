/*
 * Starts the app through its one launcher activity, found with the package manager rather than by
 * name, and checks the hand-off to the main menu. The intro screen starts MainActivity and
 * finishes once later has reached 2000, but not at 1900. It passes on a tag from its launch
 * intent. With NFC off it shows a dialog instead, and the dialog's positive button opens the NFC
 * settings.
 */
package com.zenvavia.gcubenfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import java.util.List;

import nfcstub.StandInTag;

/** Starts the app as the launcher does: the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest extends AppTest {

    private Class<? extends Activity> launcherActivity() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher entry is expected; none or several fails here.
        assertEquals(1, found.size());
        return Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
    }

    @Test
    public void launcherHandsOffToTheMainMenu() throws Exception {
        nfc(true);
        Activity intro = Robolectric.buildActivity(launcherActivity()).setup().get();

        // Nothing has started at 1900; the hand-off must come within the next 100.
        later(1900);
        assertNull(shadowOf(intro).getNextStartedActivity());
        later(100);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        StringBuilder menu = new StringBuilder("Main menu:");
        for (int id : MAIN_LABELS) {
            menu.append("\n  ").append(((TextView) main.findViewById(id)).getText());
        }
        // Printed for whoever runs the test: the main menu's label texts.
        System.out.println(menu);
        // Entry 9's icon must be visible, not only present.
        assertTrue(main.findViewById(R.id.ib_mainmenu09).isShown());
    }

    @Test
    public void tagOfTheLaunchIntentIsForwarded() throws Exception {
        nfc(true);
        Tag tag = StandInTag.printer().tag();
        // The same Tag object must reach the next screen.
        Activity intro = Robolectric.buildActivity(launcherActivity(), tapIntent(tag)).setup().get();
        later(2000);
        assertSame(tag, shadowOf(intro).getNextStartedActivity().getParcelableExtra(NfcAdapter.EXTRA_TAG));
    }

    @Test
    public void nfcOffLeadsToTheNfcSettings() throws Exception {
        nfc(false);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherActivity()).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // With NFC off nothing is started, even past the 2000 of a normal start.
        later(3000);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The settings intent is checked only after later(0), so it may be started from queued
        // work rather than inside the click.
        later(0);
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
    }
}
