package com.zenvavia.gcubenfc;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version name, as the installed package reports it.
 */
public class VersionInfo {

    static String GetAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
