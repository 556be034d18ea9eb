package app.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtil {

    /**
     * Loads a font from the app's assets, e.g. "fonts/century_gothic.ttf". Returns null when the
     * asset is missing or unreadable, so callers keep the default typeface.
     */
    public static Typeface load(String assetPath, Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), assetPath);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
