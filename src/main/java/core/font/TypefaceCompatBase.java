package core.font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.provider.FontsContractCompat.FontInfo;

/**
 * Platform implementation used by TypefaceCompat; hands on to androidx.core's TypefaceCompat.
 */
class TypefaceCompatBase {

    @Nullable
    Typeface createFromFontInfo(Context context, @Nullable CancellationSignal cancellationSignal, @NonNull FontInfo[] fonts, int style) {
        return androidx.core.graphics.TypefaceCompat.createFromFontInfo(context, cancellationSignal, fonts, style);
    }

    /**
     * Loads the family's file that best matches the style: bold means weight 700, italic the
     * italic face; the nearest weight wins.
     */
    @Nullable
    Typeface createFromFontFamilyFiles(Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style) {
        // Only two target weights exist: 700 for bold, 400 for anything else.
        int weight = (style & Typeface.BOLD) != 0 ? 700 : 400;
        boolean italic = (style & Typeface.ITALIC) != 0;
        FontFileResourceEntry best = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontFileResourceEntry file : entry.getEntries()) {
            // Weight distance counts double and an italic mismatch adds 1. For bold upright, a 700
            // italic file scores 1 and a 600 upright file scores 200.
            int score = Math.abs(file.getWeight() - weight) * 2 + (file.isItalic() == italic ? 0 : 1);
            // Strict less-than keeps the first of equally scored files.
            if (score < bestScore) {
                best = file;
                bestScore = score;
            }
        }
        // An empty family leaves best null.
        if (best == null) {
            return null;
        }
        return createFromResourcesFontFile(context, resources, best.getResourceId(), best.getFileName(), style);
    }

    @Nullable
    Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
        return androidx.core.graphics.TypefaceCompat.createFromResourcesFontFile(context, resources, id, path, style);
    }

    /**
     * The font files of a family; the platform typeface carries none that can be read here.
     */
    @Nullable
    FontFamilyFilesResourceEntry getFontFamily(Typeface family) {
        return null;
    }
}
