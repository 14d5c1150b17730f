/*
 * Stand-in for the licensing library's server-managed policy, which keeps the server's answers in
 * preferences scrambled by an obfuscator.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
