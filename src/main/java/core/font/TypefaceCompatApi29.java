package core.font;

/**
 * TypefaceCompat implementation from API 29.
 */
class TypefaceCompatApi29 extends TypefaceCompatBase {
}
