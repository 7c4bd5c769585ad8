// Stand-in for the Google Play licensing library (LVL) AESObfuscator; a plain stand-in
// written for this project. The refusing checker stores no licence answer to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
