package core.font;

/**
 * TypefaceCompat implementation from API 26.
 */
class TypefaceCompatApi26 extends TypefaceCompatBase {
}
