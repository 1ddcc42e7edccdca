package com.zenvavia.gcubenfc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.concurrent.TimeUnit;

/** What the tests share: the NFC adapter's state and a tap as the NFC service delivers it. */
abstract class AppTest {
    static final int[] MAIN_LABELS = {R.id.tv_mainmenu01, R.id.tv_mainmenu02, R.id.tv_mainmenu03,
            R.id.tv_mainmenu04, R.id.tv_mainmenu05, R.id.tv_mainmenu06, R.id.tv_mainmenu07,
            R.id.tv_mainmenu08, R.id.tv_mainmenu09};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with NFC hardware, switched on or off. */
    static void nfc(boolean on) {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(on);
    }

    static void later(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    static Intent tapIntent(Tag tag) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** Starts the screen that from started last, with the intent it was given. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, next).setup();
        later(0);
        return controller;
    }

    /** Clicks an entry of a menu screen and starts the screen it asks for, as the app does. */
    static <T extends Activity> ActivityController<T> open(Activity from, int entry, Class<T> screen) {
        from.findViewById(entry).performClick();
        return started(from, screen);
    }

    static MainActivity mainMenu() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Pause, onNewIntent, resume: how the foreground dispatch hands a tapped tag to a screen. */
    static void tap(ActivityController<?> screen, Tag tag) {
        screen.newIntent(tapIntent(tag));
    }
}
