/*
 * Robolectric checks of TypefaceCompat: a platform family restyled, a null context refused, single
 * font files made into typefaces and cached, and font-family entries built with their results
 * reported to a FontCallback. Each cache entry is keyed by the Resources, the resource id and the
 * style, so the tests read the cache back with the same three values they created with.
 */
package core.font

import android.graphics.Typeface
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry
import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import solutions.trilobite.geologymapslibrary.R
import solutions.trilobite.geologymapslibrary.TestSupport

/**
 * The app has no font resources: raw files stand in as font files, which the host's typefaces
 * accept. The provider (downloadable font) branch of createFromFontRequest needs a font provider
 * and is not reached.
 */
@RunWith(RobolectricTestRunner::class)
class TypefaceCompatTest {
    private val ctx = TestSupport.context
    private val res = ctx.resources

    /**
     * Unchecked cast of null to whatever type the call site needs, so a null can be passed where
     * Kotlin expects a non-null argument and the callee's own argument check is what fails.
     */
    @Suppress("UNCHECKED_CAST") private fun <T> nothing(): T = null as T

    @Test fun createTypefaceFromAPlatformFamilyAndRefusesNoContext() {
        assertEquals(Typeface.BOLD, TypefaceCompat.createTypeface(ctx, Typeface.SERIF, Typeface.BOLD).style)
        assertTrue(runCatching { TypefaceCompat.createTypeface(nothing(), Typeface.SERIF, 0) }
            .exceptionOrNull() is IllegalArgumentException)
    }

    @Test fun fontFilesAreCachedByResourceAndStyle() {
        val typeface = TypefaceCompat.createFromResourcesFontFile(ctx, res, R.raw.last_id, "res/raw/last_id.dat", Typeface.ITALIC)
        assertNotNull(typeface)
        assertSame(typeface, TypefaceCompat.getCachedTypeface(res, R.raw.last_id, Typeface.ITALIC))
        // Same file and resource id but NORMAL misses, which shows the style is part of the cache
        // key.
        assertNull(TypefaceCompat.getCachedTypeface(res, R.raw.last_id, Typeface.NORMAL))
    }

    @Test fun fontFileFamilyReportsToItsCallbackAndCachesOnlySuccess() {
        val results = ArrayList<Any>()
        val callback = object : ResourcesCompat.FontCallback() {
            override fun onFontRetrieved(typeface: Typeface) { results.add(typeface) }
            override fun onFontRetrievalFailed(reason: Int) { results.add(reason) }
        }
        val family = FontFamilyFilesResourceEntry(arrayOf(
            FontFileResourceEntry("res/raw/post_id.dat", 400, false, null, 0, R.raw.post_id),
            FontFileResourceEntry("res/raw/wister_id.dat", 700, false, null, 0, R.raw.wister_id)))
        // A family of two files with weights 400 and 700; the empty family below has nothing to
        // load and must come back null.
        val bold = TypefaceCompat.createFromFontRequest(ctx, family, res, R.raw.bunk_second_id, Typeface.BOLD, callback, null, false)
        val none = TypefaceCompat.createFromFontRequest(ctx, FontFamilyFilesResourceEntry(arrayOf()), res,
            R.raw.notification, Typeface.BOLD, callback, null, false)
        // Idling the main looper lets callback deliveries queued there run before results is read.
        TestSupport.idle()
        assertNotNull(bold)
        assertNull(none)
        // Callbacks arrive in request order: the bold typeface first, then failure reason -3 for
        // the empty family.
        assertEquals(listOf(bold, -3), results)
        assertSame(bold, TypefaceCompat.getCachedTypeface(res, R.raw.bunk_second_id, Typeface.BOLD))
        // The failed request leaves no cache entry under its id and style.
        assertNull(TypefaceCompat.getCachedTypeface(res, R.raw.notification, Typeface.BOLD))
    }
}
