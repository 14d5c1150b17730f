/*
 * Stand-in for the licensing library's obfuscator, keyed by a salt, the package and the device id.
 */
package com.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
