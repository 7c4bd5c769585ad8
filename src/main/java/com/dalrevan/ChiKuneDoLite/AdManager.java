/*
 * Manages a top banner, a right-side medium-rectangle ad and an interstitial for the game activity
 * through the Google Mobile Ads SDK. init stores the activity, renderer and layout and then calls
 * setupAds, which starts SDK initialization on MobileAdsInitThread and builds both ad views inside
 * that layout; every public method returns early until then. Public methods start a short worker
 * thread that posts the view work to the UI thread, where the static show and hide helpers run.
 * Integer fields track SDK and load progress, the load loops wait on them, and static flags stop a
 * second banner request or interstitial load from starting while one is pending.
 */
package com.dalrevan.ChiKuneDoLite;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public final class AdManager {
    /**
     * Static, so shared by every AdManager; updateRectangle sets it before starting
     * AdLoaderThread, so no further reset thread starts while it stays true.
     */
    static boolean resetScheduled = false;
    /**
     * Set by loadInterstitial and cleared in either load callback or when building the request
     * throws.
     */
    static boolean interstitialLoading = false;
    /**
     * Set by showInterstitial before any UI work runs, so isInterstitialShowing answers true at
     * once.
     */
    static boolean interstitialShowing = false;
    /**
     * Set by loadBanner and cleared on the UI thread after the request, so overlapping loadBanner
     * calls return early.
     */
    static boolean bannerRequesting = false;
    ChiKuneDo activity;
    GameRenderer controller;
    public AdView bannerView;
    public boolean bannerEnabled = true;
    public boolean bannerListenerSet = false;
    public boolean rectangleListenerSet = false;
    boolean initialized = false;
    boolean initStarted = false;
    /**
     * 0 before start, 1 once MobileAdsInitThread is launched, 2 when the SDK reports
     * initialization complete, 3 if initialization threw; loadBanner and loadInterstitial wait
     * while it is below 2.
     */
    int sdkStatus = 0;
    InterstitialAd interstitial;
    public boolean bannerVisible = false;
    public boolean rectangleVisible = false;
    int bannerHeight = 50; // banner height in pixels
    /**
     * 1 once loadBanner sends a request, 2 loaded and 3 failed as set by BannerAdListener;
     * loadBanner does not resend at 1, and refreshBanner does not show the banner at 3.
     */
    int bannerState = 0;
    /**
     * Compared with 1, which loadBanner waits out, and with 2, which showRectangle and
     * updateRectangle need before they count or time a showing.
     */
    int rectangleLoadState = 0;

    /**
     * showRectangle increments the count and stamps the time; updateRectangle adds the time since
     * that stamp to rectangleElapsed and resets all three once it passes 3000 ms.
     */
    int rectangleShowCount = 0;
    long rectangleElapsed = 0L;
    long rectangleTimestamp = 0L;
    /**
     * 1 while an interstitial request is pending, 2 loaded, 3 failed to load or to show.
     */
    int interstitialState = 0;
    int interstitialShownCount = 0;
    public AdView rectangleView;
    /**
     * Parent for both ad wrappers; init must set it before setupAds, which adds views to it.
     */
    private RelativeLayout bannerContainer = null;
    /**
     * Display width in pixels; 0 until the display is read, and rewritten each time
     * createBannerSize runs.
     */
    float screenWidth = 0.0f;

    /**
     * initialized is set first so repeat calls return at once, and the SDK start thread is
     * launched only if no start is already marked. It uses activity and bannerContainer straight
     * away, so init must have set them.
     */
    final void setupAds() {
        if (initialized) return;
        initialized = true;
        if (!initStarted) {
            initStarted = true;
            sdkStatus = 1;
            new MobileAdsInitThread(this).start();
        }
        bannerEnabled = true;

        // The banner is pinned to the top, horizontally centred.
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout wrapper1 = new RelativeLayout(activity);
        wrapper1.setLayoutParams(lp1);
        // Blocking descendant focus keeps the ad view inside from taking focus.
        wrapper1.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        bannerView = new AdView(activity);
        bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        AdSize bannerSize = createBannerSize();
        bannerView.setAdSize(bannerSize);
        // Cached so a pixel height exists before any ad loads; showBanner and BannerAdListener
        // recompute it later.
        bannerHeight = bannerSize.getHeightInPixels(activity);
        wrapper1.addView(bannerView);
        bannerContainer.addView(wrapper1);
        // Brought to front so the banner draws over the container's other children.
        bannerContainer.bringChildToFront(wrapper1);

        // createBannerSize has already stored the display width, so this fallback runs only if
        // that width was 0.
        if (screenWidth == 0.0f) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            screenWidth = (float) dm.widthPixels;
        }

        // The rectangle is pinned to the right edge, vertically centred.
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp2.addRule(RelativeLayout.CENTER_VERTICAL);
        // Right margin in pixels: 60 by default, 40 when the screen is at most 960 px wide, and 5
        // when the rectangle is wider than half the screen. Example: a 720 px screen at density 2
        // gives a 600 px rectangle; 720 - 600 = 120 is below 360, so the margin ends at 5.
        lp2.rightMargin = 60;
        if (screenWidth <= 960.0f) {
            lp2.rightMargin = 40;
        }
        AdSize rectSize = AdSize.MEDIUM_RECTANGLE;
        int rectWidth = rectSize.getWidthInPixels(activity);
        if (screenWidth - ((float) rectWidth) < screenWidth / 2.0f) {
            lp2.rightMargin = 5;
        }

        RelativeLayout wrapper2 = new RelativeLayout(activity);
        wrapper2.setLayoutParams(lp2);
        wrapper2.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        rectangleView = new AdView(activity);
        rectangleView.setAdUnitId("YOUR_RECTANGLE_AD_UNIT_ID");
        rectangleView.setAdSize(rectSize);
        wrapper2.addView(rectangleView);
        bannerContainer.addView(wrapper2);
        bannerContainer.bringChildToFront(wrapper2);
        System.currentTimeMillis();
    }

    /**
     * Hides the rectangle on every call once initialized; then, if it was shown since the last
     * reset and is loaded, adds the time since showRectangle stamped it to rectangleElapsed. Past
     * 3000 ms all counters reset and an AdLoaderThread starts unless one is already scheduled.
     * Example: elapsed 2000 ms with the stamp 1500 ms ago gives 3500 > 3000, so it resets.
     */
    static void updateRectangle(AdManager ads) {
        if (!ads.initialized) return;
        // Cleared before the null check so the hidden state is recorded even without a view.
        ads.rectangleVisible = false;
        if (ads.rectangleView == null) return;
        ads.rectangleView.setVisibility(View.GONE);
        if (ads.rectangleShowCount <= 0) return;
        if (ads.rectangleLoadState < 2) return;
        long total = ads.rectangleElapsed;
        long now = System.currentTimeMillis();
        ads.rectangleElapsed = total + (now - ads.rectangleTimestamp);
        if (ads.rectangleElapsed > 3000L) {
            ads.rectangleTimestamp = System.currentTimeMillis();
            ads.rectangleShowCount = 0;
            ads.rectangleElapsed = 0L;
            if (ads.initialized && !resetScheduled) {
                resetScheduled = true;
                new AdLoaderThread(ads).start();
            }
        }
    }

    /**
     * Only a loaded ad can take the callback; onAdLoaded calls this so show, dismissal and failure
     * reach InterstitialCallback.
     */
    static void attachFullScreenCallback(AdManager mgr) {
        if (mgr.interstitial == null) return;
        mgr.interstitial.setFullScreenContentCallback(new InterstitialCallback(mgr));
    }

    /**
     * Records the wish to show before the view check, which lets BannerAdListener reveal the
     * banner when it loads; the height is recomputed because the adaptive size follows the current
     * width.
     */
    static void showBanner(AdManager ads) {
        if (!ads.initialized) return;
        if (!ads.bannerEnabled) return;
        ads.bannerVisible = true;
        if (ads.bannerView == null) return;
        ads.bannerView.setVisibility(View.VISIBLE);
        ads.bannerHeight = ads.getBannerHeight();
    }

    /**
     * Skipped entirely when banners are disabled, leaving bannerVisible unchanged.
     */
    static void hideBanner(AdManager ads) {
        if (!ads.initialized) return;
        if (!ads.bannerEnabled) return;
        ads.bannerVisible = false;
        if (ads.bannerView == null) return;
        ads.bannerView.setVisibility(View.GONE);
    }

    /**
     * Shows the rectangle regardless, but counts and stamps the showing only once
     * rectangleLoadState reaches 2, which is what updateRectangle later measures against.
     */
    static void showRectangle(AdManager ads) {
        if (!ads.initialized) return;
        ads.rectangleVisible = true;
        if (ads.rectangleView == null) return;
        ads.rectangleView.setVisibility(View.VISIBLE);
        if (ads.rectangleLoadState < 2) return;
        ads.rectangleShowCount++;
        ads.rectangleTimestamp = System.currentTimeMillis();
    }

    /**
     * Converts the display width to dp, pixels divided by density, for the SDK's anchored adaptive
     * banner, and stores the pixel width in screenWidth. Example: 1080 px at density 2.625 gives
     * an ad width of 411 dp.
     */
    private AdSize createBannerSize() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        screenWidth = (float) dm.widthPixels;
        float density = dm.density;
        int adWidth = (int) (screenWidth / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Reads the static flag, which turns true as soon as showInterstitial is called, before the ad
     * is on screen.
     */
    public static boolean isInterstitialShowing() {
        return interstitialShowing;
    }

    /**
     * On the UI thread, advances the rectangle timer, which also hides the rectangle, then shows
     * the banner unless its last load failed.
     */
    public final void refreshBanner() {
        if (!initialized) return;
        new Thread() {
            @Override
            public void run() {
                super.run();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateRectangle(AdManager.this);
                        if (bannerState >= 3) return;
                        showBanner(AdManager.this);
                    }
                });
            }
        }.start();
    }

    /**
     * Hides the rectangle and advances its 3-second timer on the UI thread.
     */
    public final void tickRectangle() {
        if (!initialized) return;
        new Thread() {
            @Override
            public void run() {
                super.run();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateRectangle(AdManager.this);
                    }
                });
            }
        }.start();
    }

    /**
     * Swaps the banner for the rectangle on the UI thread; any exception there is caught and
     * dropped.
     */
    public final void showAndHideRectangle() {
        if (!initialized) return;
        new Thread() {
            @Override
            public void run() {
                super.run();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showRectangle(AdManager.this);
                            hideBanner(AdManager.this);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Checks the same guards as hideBanner before starting the thread, so no thread starts when it
     * would do nothing.
     */
    public final void hideBannerAsync() {
        if (!initialized) return;
        if (!bannerEnabled) return;
        new Thread() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideBanner(AdManager.this);
                    }
                });
            }
        }.start();
    }

    /**
     * Example of the range gate below: with noBannerSdkStart 26 and noBannerSdkEnd 28, devices on
     * API 26, 27 or 28 never request a banner.
     */
    public final void loadBanner() {
        if (!initialized) return;
        if (!bannerEnabled) return;
        if (bannerRequesting) return;
        // The banner is requested only when banner02Enabled is set. It is also skipped on SDK levels
        // from noBannerSdkStart to noBannerSdkEnd when noBannerSdkEnd is positive, on API 27 unless
        // sdk27BannerEnabled, and on API 29 unless sdk29BannerEnabled.
        if (!activity.banner02Enabled) return;
        long bLimit = activity.noBannerSdkEnd;
        if (bLimit > 0L) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= activity.noBannerSdkStart && (long) sdk <= bLimit) return;
        }
        if (!activity.sdk27BannerEnabled && Build.VERSION.SDK_INT == 27) return;
        if (!activity.sdk29BannerEnabled && Build.VERSION.SDK_INT == 29) return;

        bannerRequesting = true;
        new Thread() {
            @Override
            public void run() {
                super.run();
                long start = System.currentTimeMillis();
                // Loops for up to 10 seconds while an interstitial or rectangle load is pending or
                // the SDK is not ready, then continues regardless; sdkStatus 3 also ends the wait.
                while (System.currentTimeMillis() - start < 10000L) {
                    if (interstitialState == 1 || rectangleLoadState == 1 || sdkStatus < 2) {
                        // wait until other ad loads finish and the SDK is ready
                    } else break;
                }
                // The listener is attached once per manager, on this worker thread, before the
                // request is sent.
                if (bannerEnabled && !bannerListenerSet && bannerView != null) {
                    bannerListenerSet = true;
                    bannerView.setAdListener(new BannerAdListener(AdManager.this));
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // At state 1 a request is already outstanding and is not resent;
                            // states 0, 2 and 3 allow a new one.
                            if (bannerView != null && bannerState != 1) {
                                bannerState = 1;
                                AdRequest request = new AdRequest.Builder().build();
                                bannerView.loadAd(request);
                                // Keeps the view hidden while loading unless showBanner marked it
                                // visible; BannerAdListener reveals it on load.
                                if (!bannerVisible) hideBanner(AdManager.this);
                            }
                        } catch (Exception e) {
                        }
                        // Cleared even when loadAd throws, so later calls are not blocked.
                        bannerRequesting = false;
                    }
                });
            }
        }.start();
    }

    /**
     * Recomputed from the current display so it follows rotation; it also updates screenWidth.
     */
    public final int getBannerHeight() {
        return createBannerSize().getHeightInPixels(activity);
    }

    /**
     * Fields are assigned before setupAds because it uses activity and bannerContainer right away.
     */
    final void init(GameRenderer controller, ChiKuneDo activity, RelativeLayout bannerContainer) {
        this.controller = controller;
        this.activity = activity;
        this.bannerContainer = bannerContainer;
        setupAds();
    }

    /**
     * Waits up to 10 seconds for the SDK, then sends the request on the UI thread; the
     * interstitialLoading guard is cleared in both load callbacks and if building or sending the
     * request throws.
     */
    public final void loadInterstitial() {
        if (!initialized) return;
        if (interstitialLoading) return;
        interstitialLoading = true;
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Wait until sdkStatus ready or 10s timeout
                long start = System.currentTimeMillis();
                // Loops until sdkStatus reaches 2 or 3, or 10 seconds pass.
                while (sdkStatus < 2) {
                    if (System.currentTimeMillis() - start >= 10000L) break;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            interstitialState = 1;
                            AdRequest request = new AdRequest.Builder().build();
                            InterstitialAd.load(activity,
                                    "YOUR_INTERSTITIAL_AD_UNIT_ID",
                                    request,
                                    new InterstitialAdLoadCallback() {
                                        @Override
                                        public void onAdFailedToLoad(LoadAdError error) {
                                            Log.i("GameAds", error.toString());
                                            // A failed load leaves interstitial null, so the next
                                            // showInterstitial call starts a new load.
                                            interstitialState = 3;
                                            interstitial = null;
                                            interstitialLoading = false;
                                        }

                                        @Override
                                        public void onAdLoaded(InterstitialAd ad) {
                                            interstitial = ad;
                                            Log.d("GameAds", "admob Interstitial loaded");
                                            interstitialState = 2;
                                            interstitialLoading = false;
                                            // Called after interstitial is set, since
                                            // attachFullScreenCallback returns early on null.
                                            attachFullScreenCallback(AdManager.this);
                                        }
                                    });
                        } catch (Exception e) {
                            interstitialLoading = false;
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Marks showing before posting to the UI thread. With no loaded ad it starts a load and clears
     * the flag; otherwise it sets renderer state 0 and shows the ad, and InterstitialCallback
     * clears the flag on dismissal.
     */
    public final void showInterstitial() {
        if (!initialized) return;
        interstitialShowing = true;
        new Thread() {
            @Override
            public void run() {
                super.run();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (interstitial == null) {
                            loadInterstitial();
                            interstitialShowing = false;
                        } else {
                            if (controller != null) {
                                controller.setState(0);
                            }
                            interstitial.show(activity);
                        }
                    }
                });
            }
        }.start();
    }
}
