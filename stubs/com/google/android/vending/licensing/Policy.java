// Stand-in for the Google Play licensing library (LVL) Policy interface; a plain stand-in
// written for this project. Only the reason codes a callback receives.
package com.google.android.vending.licensing;

public interface Policy {

    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
