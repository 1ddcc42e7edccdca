/*
 * Holds one app's icon, label and package name, plus a filter that picks installed apps and a
 * comparator that sorts entries by label in the default locale's order.
 */
package com.zenvavia.gcubenfc;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.Comparator;

public class AppInfo {
    public static final AppFilter THIRD_PARTY_FILTER = new AppFilter() {
        @Override
        public boolean filterApp(ApplicationInfo info) {
            // Any app without the system flag passes, and a system app passes only if it has been
            // updated, so a plain preinstalled app returns false.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                return true;
            } else if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                return true;
            }
            return false;
        }
    };

    static final Comparator<AppInfo> ALPHA_COMPARATOR = new Comparator<AppInfo>() {
        // One Collator is created with the default locale and reused by every comparison this
        // comparator makes.
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(AppInfo object1, AppInfo object2) {
            return sCollator.compare(object1.mAppName, object2.mAppName);
        }
    };

    Drawable mIcon = null;
    String mAppName = null;
    String mAppPackge = null;

    public interface AppFilter {
        boolean filterApp(ApplicationInfo info);
    }

}
