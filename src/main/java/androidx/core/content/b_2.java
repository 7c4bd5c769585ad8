package androidx.core.content;

import android.content.Context;

import java.util.Locale;

/**
 * The game's language setting (not an AndroidX class): b is the current language, 0 for English
 * and any other value for Chinese, and c() names the asset folder that holds its texts and images.
 */
public final class b_2 {
    public static int b = 0;
    final int languageCount;
    Context context;

    public b_2(int languageCount) {
        this.languageCount = languageCount;
    }

    public final void a(Context context) {
        this.context = context;
    }

    /** Used when no cfg file exists yet: Chinese for a Chinese device locale, else English. */
    public final void detectLanguage() {
        b = Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage()) ? 1 : 0;
    }

    public final void setLanguage(int language) {
        b = language;
    }

    public final String c() {
        return b == 0 ? "en" : "zh";
    }
}
