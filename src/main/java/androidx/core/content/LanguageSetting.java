package androidx.core.content;

import android.content.Context;

import java.util.Locale;

/**
 * The game's language setting (not an AndroidX class): language is the current language, 0 for
 * English and any other value for Chinese, and assetFolder() names the asset folder that holds its
 * texts and images.
 */
public final class LanguageSetting {
    public static int language = 0;
    final int languageCount;
    Context context;

    public LanguageSetting(int languageCount) {
        this.languageCount = languageCount;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    /** Used when no cfg file exists yet: Chinese for a Chinese device locale, else English. */
    public final void detectLanguage() {
        language = Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage()) ? 1 : 0;
    }

    public final void setLanguage(int language) {
        LanguageSetting.language = language;
    }

    public final String assetFolder() {
        return language == 0 ? "en" : "zh";
    }
}
