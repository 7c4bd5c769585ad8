// Stand-in for the Google Play licensing library (LVL) ServerManagedPolicy; a plain stand-in
// written for this project. It keeps no licence answer: there is no licence server here.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
