/*
 * Stand-in for the licensing library's checker, which asks the app store's licensing server
 * whether this copy is licensed. That server can't be had, so every check is refused.
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow();
    }

    public synchronized void onDestroy() {
    }
}
