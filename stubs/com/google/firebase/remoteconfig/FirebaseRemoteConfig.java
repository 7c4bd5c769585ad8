/*
 * Stand-in for Firebase Remote Config (FirebaseRemoteConfig), written for this project from its
 * calls; not the SDK's code. There is no server: only the defaults and the values a test sets
 * are served.
 *
 * Context: getInstance() and setDefaultsAsync(int) get none from the project (ChiKuneDo passes
 * only the resource id), and the real SDK takes it from its own start-up provider, which this
 * build has not. setDefaultsAsync therefore reads the resources of the process's application,
 * android.app.AppGlobals.getInitialApplication() (a framework class of the android-all jar the
 * project compiles against; it is set under Robolectric too).
 */
package com.google.firebase.remoteconfig;

import android.app.AppGlobals;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    /** Values "on the server": set by tests, made active by fetchAndActivate. */
    private final Map<String, String> fetched = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Test hook: puts a value on the (absent) server. The next fetchAndActivate makes it active.
     */
    public static void setRemoteValue(String key, String value) {
        FirebaseRemoteConfig config = getInstance();
        synchronized (config) {
            config.fetched.put(key, value);
        }
    }

    /**
     * Test hook: drops the instance with its defaults and active and remote values.
     */
    public static synchronized void reset() {
        instance = null;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        synchronized (this) {
            this.settings = settings;
        }
        return Tasks.forResult(null);
    }

    /**
     * Reads a <defaultsMap> of <entry><key/><value/></entry> at once; the Task fails if the
     * resource cannot be read.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        try {
            Context context = AppGlobals.getInitialApplication();
            XmlResourceParser parser = context.getResources().getXml(resourceId);
            try {
                String tag = null;
                String key = null;
                String value = null;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                        // An empty <value/> is an empty string.
                        if ("value".equals(tag)) {
                            value = "";
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("entry".equals(parser.getName())) {
                            if (key != null && value != null) {
                                parsed.put(key, value);
                            }
                            key = null;
                            value = null;
                        }
                        tag = null;
                    } else if (event == XmlPullParser.TEXT) {
                        if ("key".equals(tag)) {
                            key = parser.getText();
                        } else if ("value".equals(tag)) {
                            value = parser.getText();
                        }
                    }
                    event = parser.next();
                }
            } finally {
                parser.close();
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(parsed);
        }
        return Tasks.forResult(null);
    }

    /**
     * Completes at once. The result is true when values set by a test were made active, false
     * when there was nothing new.
     */
    public Task<Boolean> fetchAndActivate() {
        boolean activated;
        synchronized (this) {
            activated = !fetched.isEmpty();
            active.putAll(fetched);
            fetched.clear();
        }
        return Tasks.forResult(activated);
    }

    /** 0 when the key has no value or the value is not a number. */
    public long getLong(String key) {
        String value = getValue(key);
        if (value == null) return 0L;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** false when the key has no value or the value is not one of the true words. */
    public boolean getBoolean(String key) {
        String value = getValue(key);
        if (value == null) return false;
        value = value.trim();
        return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes")
                || value.equalsIgnoreCase("on");
    }

    private synchronized String getValue(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value;
    }
}
