package core.font;

/**
 * TypefaceCompat implementation from API 28.
 */
class TypefaceCompatApi28 extends TypefaceCompatBase {
}
