/*
 * Builds Typeface objects from system families, downloadable font providers, font-family file
 * entries and single font files. The platform-specific work goes to one implementation, chosen
 * once by SDK level in the static initializer. Typefaces built from resources go into a 16-entry
 * LRU cache keyed by package name, resource id and style, which getCachedTypeface reads back.
 * Provider requests first try an installed system family by name and otherwise go through
 * FontsContractCompat, with CallbackWrapper passing the result on to the caller's FontCallback.
 */
package core.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.collection.LruCache;

import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import androidx.core.provider.FontsContractCompat.FontInfo;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.content.res.FontResourcesParserCompat.FamilyResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.ProviderResourceEntry;
import androidx.core.content.res.ResourcesCompat.FontCallback;

@SuppressLint({"NewApi"})
public class TypefaceCompat {
    // Chosen once in the static block; every delegating method uses this same instance.
    private static final TypefaceCompatBase implementation;
    // Filled only by createFromFontRequest and createFromResourcesFontFile, and only with non-null
    // results.
    private static final LruCache<String, Typeface> fontCache;

    public TypefaceCompat() {
    }

    public static Typeface createTypeface(@NonNull Context context, @Nullable Typeface family, int style) {
        // @NonNull is only a lint hint, so a null context is rejected here at runtime.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        } else {
            // Below API 21 the implementation first tries to rebuild the family from its own font
            // files; if it has none, or on API 21 and above, Typeface.create is used.
            if (Build.VERSION.SDK_INT < 21) {
                Typeface typeface = createFromSystemTypeface(context, family, style);
                if (typeface != null) {
                    return typeface;
                }
            }

            return Typeface.create(family, style);
        }
    }

    @Nullable
    public static Typeface createFromFontInfo(@NonNull Context context, @Nullable CancellationSignal cancellationSignal, @NonNull FontInfo[] fonts, int style) {
        // Results from this path are not cached, unlike the resource-based paths.
        return implementation.createFromFontInfo(context, cancellationSignal, fonts, style);
    }

    public static Typeface createFromFontRequest(Context context, FamilyResourceEntry entry, Resources resources, int resourceId, int style, FontCallback fontCallback, Handler handler, boolean isBlockingFetch) {
        Typeface typeface;
        if (entry instanceof ProviderResourceEntry) {
            ProviderResourceEntry providerEntry = (ProviderResourceEntry)entry;
            // If the provider entry names an installed system family, that typeface is used
            // directly and no provider request is made.
            Typeface systemTypeface = createNamedTypeface(providerEntry.getSystemFontFamilyName());
            if (systemTypeface != null) {
                if (fontCallback != null) {
                    fontCallback.callbackSuccessAsync(systemTypeface, handler);
                }

                return systemTypeface;
            }

            // A blocking call blocks only when the fetch strategy is blocking. A non-blocking call
            // blocks only when there is no callback to notify. The timeout is infinite whenever
            // isBlockingFetch is false.
            boolean isBlocking = isBlockingFetch ? providerEntry.getFetchStrategy() == FontResourcesParserCompat.FETCH_STRATEGY_BLOCKING : fontCallback == null;
            int timeout = isBlockingFetch ? providerEntry.getTimeout() : FontResourcesParserCompat.INFINITE_TIMEOUT_VALUE;
            Handler newHandler = FontCallback.getHandler(handler);
            FontRequestCallback callback = new CallbackWrapper(fontCallback);
            // When isBlocking is false this call can return null and deliver the font later
            // through the callback, and then nothing is cached below.
            typeface = FontsContractCompat.requestFont(context, providerEntry.getRequest(), style, isBlocking, timeout, newHandler, callback);
        } else {
            // Any result that is not a ProviderResourceEntry must be a FontFamilyFilesResourceEntry, or the cast throws
            // ClassCastException.
            typeface = implementation.createFromFontFamilyFiles(context, (FontFamilyFilesResourceEntry)entry, resources, style);
            // For file-backed entries the callback is told the outcome at once; a null typeface is
            // reported as FAIL_REASON_FONT_LOAD_ERROR.
            if (fontCallback != null) {
                if (typeface != null) {
                    fontCallback.callbackSuccessAsync(typeface, handler);
                } else {
                    fontCallback.callbackFailAsync(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR, handler);
                }
            }
        }

        // Only successes are cached, so a failed load is attempted again on the next call.
        if (typeface != null) {
            fontCache.put(createCacheKey(resources, resourceId, style), typeface);
        }

        return typeface;
    }

    @Nullable
    public static Typeface createFromResourcesFontFile(@NonNull Context context, @NonNull Resources resources, int id, String path, int style) {
        Typeface typeface = implementation.createFromResourcesFontFile(context, resources, id, path, style);
        if (typeface != null) {
            String key = createCacheKey(resources, id, style);
            fontCache.put(key, typeface);
        }

        return typeface;
    }

    private static String createCacheKey(Resources resources, int id, int style) {
        // For package "app.trail", id 42 and style Typeface.BOLD (1), the key is "app.trail-42-1";
        // getResourcePackageName throws Resources.NotFoundException for an unknown id.
        return resources.getResourcePackageName(id) + "-" + id + "-" + style;
    }

    @Nullable
    public static Typeface getCachedTypeface(Resources resources, int id, int style) {
        // Returns null on a miss; each style of the same resource has its own entry.
        return fontCache.get(createCacheKey(resources, id, style));
    }

    @Nullable
    private static Typeface createFromSystemTypeface(@NonNull Context context, @Nullable Typeface family, int style) {
        // Null means the implementation has no file entry for this typeface, and the caller then
        // falls back to Typeface.create.
        FontFamilyFilesResourceEntry fontFamily = implementation.getFontFamily(family);
        if (fontFamily == null) {
            return null;
        }

        return implementation.createFromFontFamilyFiles(context, fontFamily, context.getResources(), style);
    }

    @Nullable
    private static Typeface createNamedTypeface(String familyName) {
        // A null or empty name returns null without calling Typeface.create.
        if (familyName != null && !familyName.isEmpty()) {
            Typeface typeface = Typeface.create(familyName, Typeface.NORMAL);
            Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            // Typeface.create returns the default typeface instead of null when a family name is
            // not found, so a result equal to the default counts as not found.
            return typeface != null && !typeface.equals(defaultTypeface) ? typeface : null;
        } else {
            return null;
        }
    }

    static {
        // Checked from the highest API level down, so each device gets the newest implementation
        // it supports; on API 24 or 25, if TypefaceCompatApi24.isUsable() is false, the API 21
        // implementation is used instead.
        if (Build.VERSION.SDK_INT >= 29) {
            implementation = new TypefaceCompatApi29();
        } else if (Build.VERSION.SDK_INT >= 28) {
            implementation = new TypefaceCompatApi28();
        } else if (Build.VERSION.SDK_INT >= 26) {
            implementation = new TypefaceCompatApi26();
        } else if (Build.VERSION.SDK_INT >= 24 && TypefaceCompatApi24.isUsable()) {
            implementation = new TypefaceCompatApi24();
        } else if (Build.VERSION.SDK_INT >= 21) {
            implementation = new TypefaceCompatApi21();
        } else {
            implementation = new TypefaceCompatBase();
        }

        // Holds 16 entries, since the size of each entry is counted as 1.
        fontCache = new LruCache<>(16);
    }

    // Adapts FontRequestCallback events to a FontCallback. With a null callback both events are
    // ignored.
    public static class CallbackWrapper extends FontRequestCallback {
        private FontCallback callback;

        public CallbackWrapper(FontCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onTypefaceRequestFailed(int reason) {
            if (this.callback != null) {
                // The failure reason code is passed through unchanged.
                this.callback.onFontRetrievalFailed(reason);
            }

        }

        @Override
        public void onTypefaceRetrieved(@NonNull Typeface typeface) {
            if (this.callback != null) {
                this.callback.onFontRetrieved(typeface);
            }

        }
    }
}
