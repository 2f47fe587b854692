/*
 * Reports a device as rooted when its build tags contain test-keys or when either file path from
 * StringLookup exists.
 */
package com.paypal.android.lib.riskcomponent.root;

import android.os.Build;

import com.paypal.android.lib.riskcomponent.StringLookup;

import java.io.File;

public final class RootDetector {

    private static StringLookup lookup = new StringLookup();

    private RootDetector() {
    }

    public static boolean hasSuFile() {
        try {
            // Any exception from the lookup or the file check is treated as no file.
            return new File(lookup.get("suFileName")).exists();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasSuperUserApk() {
        try {
            return new File(lookup.get("superUserApk")).exists();
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean hasTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    public static boolean isRooted() {
        // Short-circuits, so the file checks run only when the build tags lack test-keys.
        return hasTestKeys() || hasSuFile() || hasSuperUserApk();
    }
}
