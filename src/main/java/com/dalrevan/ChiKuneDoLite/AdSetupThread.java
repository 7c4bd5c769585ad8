/*
 * Runs AdManager.setupAds on a separate thread and discards any exception it throws.
 */
package com.dalrevan.ChiKuneDoLite;

final class AdSetupThread extends Thread {
    final AdManager adManager;

    AdSetupThread(AdManager am) {
        super();
        adManager = am;
    }

    @Override
    public void run() {
        super.run();
        try {
            adManager.setupAds();
        } catch (Exception e) {
        }
    }
}
