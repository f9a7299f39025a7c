package core.font;

/**
 * TypefaceCompat implementation from API 21.
 */
class TypefaceCompatApi21 extends TypefaceCompatBase {
}
