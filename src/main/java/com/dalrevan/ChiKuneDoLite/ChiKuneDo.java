/*
 * Runs the game as a full-screen landscape activity: onCreate shows the layout, then a background
 * thread starts a Firebase Remote Config fetch, reads the version code and builds the GameRenderer
 * before posting to the UI thread to attach an on-demand GLSurfaceView, set up ads and begin a
 * silent leaderboard sign-in. startupStage tracks this (0, then 1 after the base onCreate, then 2
 * when the UI step ends), and back presses are dropped until it reaches 2. Lifecycle callbacks
 * pass pause, resume and destroy to the renderer, GL view and ad views, each null-checked since
 * setup may still be running, and touches are scaled into game coordinates for the renderer's
 * input state.
 */
package com.dalrevan.ChiKuneDoLite;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import app.engine.AssetFileStore;
import app.engine.SpriteRenderer;

import com.google.android.gms.ads.BaseAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class ChiKuneDo extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance of the activity; it stays null until the UI-thread
     * step of startup creates it, which is why onPause and onResume check it.
     */
    public static GLSurfaceView gameView;
    public ChiKuneDo activity;
    /**
     * Built on the startup thread, so it is null for a while after onCreate returns; the back,
     * touch, pause, resume and destroy handlers all test it first.
     */
    public GameRenderer renderer;
    public RelativeLayout gameLayout = null;
    public AdManager adManager = new AdManager();
    public LeaderboardManager leaderboardManager = new LeaderboardManager();
    public int surfaceWidth = 640;
    public int surfaceHeight = 480;
    public int startupStage = 0;
    public int appVersionCode = 0;
    public long latestGameVersion = 0;
    public boolean banner01Enabled = true;
    public boolean banner02Enabled = true;
    public long bannerReloadStageInterval = 2;
    public boolean interstitial01Enabled = true;
    public boolean interstitial02Enabled = true;
    public boolean firstInterstitialEnabled = false;
    public long interstitialCancelTime = 40;
    public boolean exitMediumEnabled = true;
    public boolean sdk27BannerEnabled = false;
    public boolean sdk29BannerEnabled = false;
    public long noBannerSdkStart = 27;
    public long noBannerSdkEnd = 29;

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not passed on; the leaderboard manager gets only the request code and the
        // returned intent.
        super.onActivityResult(requestCode, resultCode, intent);
        this.leaderboardManager.onActivityResult(requestCode, intent);
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        this.startupStage = 0;
        // The theme is set before super.onCreate because the base class sets up the window from
        // the theme in place at that moment.
        setTheme(R.style.AppTheme);
        super.onCreate(bundle);
        this.startupStage = 1;
        this.activity = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Below API 30 the fullscreen window flag hides the status bar; from 30 on that flag is
        // deprecated, so the insets controller hides the status bars instead.
        if (Build.VERSION.SDK_INT < 30) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.statusBars());
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.main);
        this.gameLayout = (RelativeLayout) findViewById(R.id.game_layout);
        // Registered with this activity as lifecycle owner; while enabled it takes over the back
        // key, so presses before startupStage 2 or with no renderer are simply swallowed instead
        // of finishing the activity.
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            @Override
            public final void handleOnBackPressed() {
                ChiKuneDo outer = ChiKuneDo.this;
                if (outer.startupStage >= 2) {
                    GameRenderer gameRenderer = outer.renderer;
                    if (gameRenderer != null) {
                        gameRenderer.onBackPressed();
                    }
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        // Startup work runs on a plain thread so onCreate returns without waiting; the order
        // inside matters because the renderer must exist before the UI-thread step hands it to the
        // GLSurfaceView and the ad manager.
        new Thread() {
            @Override
            public final void run() {
                ChiKuneDo outer = ChiKuneDo.this;
                ChiKuneDo host = outer.activity;
                try {
                    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
                    if (remoteConfig != null) {
                        // Fetches are throttled to at most one per 3600 seconds, and values come
                        // from the XML defaults resource until a fetched config is activated.
                        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600L).build();
                        remoteConfig.setConfigSettingsAsync(settings);
                        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
                        // The listener is tied to the activity, so the Tasks API drops it when the
                        // activity stops; any exception from these Firebase calls is only printed
                        // and startup carries on.
                        remoteConfig.fetchAndActivate().addOnCompleteListener(host, new RemoteConfigListener(outer));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    ChiKuneDo self = ChiKuneDo.this;
                    // Reads the int versionCode; if the package lookup fails the field keeps its
                    // initial 0.
                    self.appVersionCode = self.getPackageManager().getPackageInfo(ChiKuneDo.this.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                ChiKuneDo self = ChiKuneDo.this;
                // Assigned before the UI-thread post, so the Runnable below can rely on the
                // renderer being set.
                self.renderer = new GameRenderer(self.activity);
                ChiKuneDo.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ChiKuneDo.gameView = new GLSurfaceView(ChiKuneDo.this.activity);
                        ChiKuneDo.gameView.setRenderer(ChiKuneDo.this.renderer);
                        // WHEN_DIRTY draws a frame only when a render is requested, not
                        // continuously; GLSurfaceView requires setRenderer to be called before
                        // setRenderMode, hence this order.
                        ChiKuneDo.gameView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                        ChiKuneDo.this.gameLayout.addView(ChiKuneDo.gameView);
                        ChiKuneDo outer = ChiKuneDo.this;
                        outer.adManager.init(outer.renderer, outer.activity, outer.gameLayout);
                        ChiKuneDo owner = ChiKuneDo.this;
                        LeaderboardManager leaderboardManager = owner.leaderboardManager;
                        // The manager receives its activity here rather than at construction, and
                        // the silent sign-in thread starts only once it holds one.
                        leaderboardManager.activity = owner.activity;
                        if (leaderboardManager.activity != null) {
                            new SilentSignInThread(leaderboardManager).start();
                        }
                        ChiKuneDo.this.startupStage = 2;
                    }
                });
            }
        }.start();
    }

    @Override
    public final void onDestroy() {
        // Stops the renderer and destroys both ad views, ignoring any ad exception, then ends its
        // own process with killProcess ahead of the base onDestroy call.
        GameRenderer gameRenderer = this.renderer;
        if (gameRenderer != null) {
            gameRenderer.stopGame();
        }
        AdManager adManager = this.adManager;
        if (adManager != null) {
            try {
                BaseAdView baseAdView = adManager.bannerView;
                if (baseAdView != null) {
                    baseAdView.destroy();
                }
                BaseAdView baseAdView2 = adManager.rectangleView;
                if (baseAdView2 != null) {
                    baseAdView2.destroy();
                }
            } catch (Exception ignored) {
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public final void onPause() {
        GameRenderer gameRenderer = this.renderer;
        // Only a renderer in state 2 is moved to 0 here, and onResume moves only state 0 back to
        // 2, so any other state survives a pause and resume unchanged.
        if (gameRenderer != null && gameRenderer.runState == 2) {
            gameRenderer.setState(0);
        }
        GLSurfaceView gLSurfaceView = gameView;
        if (gLSurfaceView != null) {
            // GLSurfaceView.onPause stops its render thread and can release the GL context; it is
            // paired with the view's onResume in onResume below.
            gLSurfaceView.onPause();
        }
        AdManager adManager = this.adManager;
        if (adManager != null) {
            try {
                BaseAdView baseAdView = adManager.bannerView;
                if (baseAdView != null) {
                    baseAdView.pause();
                }
                BaseAdView baseAdView2 = adManager.rectangleView;
                if (baseAdView2 != null) {
                    baseAdView2.pause();
                }
            } catch (Exception ignored) {
            }
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        // The base call comes first here, the reverse of onPause, which calls its base last.
        super.onResume();
        GLSurfaceView gLSurfaceView = gameView;
        if (gLSurfaceView != null) {
            gLSurfaceView.onResume();
        }
        GameRenderer gameRenderer = this.renderer;
        if (gameRenderer != null) {
            if (gameRenderer.runState == 0) {
                gameRenderer.setState(2);
            }
            // releaseTextures runs on every resume whatever the renderer's run state is.
            gameRenderer.releaseTextures();
        }
        AdManager adManager = this.adManager;
        if (adManager != null) {
            try {
                BaseAdView baseAdView = adManager.rectangleView;
                if (baseAdView != null) {
                    baseAdView.resume();
                }
                BaseAdView baseAdView2 = adManager.bannerView;
                if (baseAdView2 != null) {
                    baseAdView2.resume();
                    // The cached banner height is measured again on resume only while the banner
                    // is marked visible.
                    if (adManager.bannerVisible) {
                        adManager.bannerHeight = adManager.getBannerHeight();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        GameRenderer gameRenderer = this.renderer;
        if (gameRenderer != null) {
            int pointerCount = motionEvent.getPointerCount();
            // For a second finger landing getAction returns 0x0105: masking the index bits and
            // shifting gives pointer index 1, and the low byte gives 5, ACTION_POINTER_DOWN.
            int action = motionEvent.getAction();
            // pointer index of the action and the masked action code
            int actionIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int actionMasked = action & MotionEvent.ACTION_MASK;
            AssetFileStore assetFileStore = gameRenderer.inputState;
            // Every event overwrites the stored count, including an up event, where the lifted
            // finger is still counted.
            assetFileStore.touchCount = pointerCount;
            for (int pointer = 0; pointer < pointerCount; pointer++) {
                try {
                    // With one pointer getX() equals getX(0); the loop walks pointer indices, and
                    // that index is what setTouch receives as the slot.
                    float x = pointerCount == 1 ? motionEvent.getX() : motionEvent.getX(pointer);
                    float y = pointerCount == 1 ? motionEvent.getY() : motionEvent.getY(pointer);
                    // Maps screen pixels to game units: with scaleX 0.5, x 300 gives 150; y is
                    // shifted by scrollPos first, so y 100 with scrollPos 20 and scaleY 0.5 gives
                    // 40.
                    int touchX = (int) (x * SpriteRenderer.scaleX);
                    int touchY = (int) ((y - SpriteRenderer.scrollPos) * SpriteRenderer.scaleY);
                    // Down and up affect only the pointer at the action index, while a move
                    // updates every pointer; down and move write state 1, up writes state 2.
                    if ((actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN) && pointer == actionIndex) {
                        gameRenderer.inputState.setTouch(pointer, touchX, touchY, 1);
                    }
                    if (actionMasked == MotionEvent.ACTION_MOVE) {
                        gameRenderer.inputState.setTouch(pointer, touchX, touchY, 1);
                    }
                    if ((actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP) && pointer == actionIndex) {
                        gameRenderer.inputState.setTouch(pointer, touchX, touchY, 2);
                    }
                } catch (Exception e) {
                    // Any failure stops processing of this event, leaving later pointers
                    // unwritten, and the event is still reported as handled, as it is on every
                    // path.
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            try {
                // Reapplied each time the window regains focus; any exception from the call is
                // ignored.
                this.activity.getWindow().getDecorView().setSystemUiVisibility(5894);
            } catch (Exception ignored) {
            }
        }
    }
}
