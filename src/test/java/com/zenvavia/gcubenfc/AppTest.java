package com.zenvavia.gcubenfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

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

    /** Pause, onNewIntent, resume: how the foreground dispatch hands a tapped tag to a screen. */
    static void tap(ActivityController<?> screen, Tag tag) {
        screen.newIntent(tapIntent(tag));
    }
}
