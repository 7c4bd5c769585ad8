// Stand-in for the Google Play licensing library (LVL) Obfuscator interface; a plain stand-in
// written for this project. Nothing is stored, so nothing is obfuscated.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
