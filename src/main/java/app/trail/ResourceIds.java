/*
 * Exposes four raw resource ids as public static constants, declared out of numeric order.
 */
package app.trail;

public final class ResourceIds {
    public static final int fourthResId = R.raw.last_id;
    public static final int firstResId = R.raw.bunk_second_id;
    public static final int secondResId = R.raw.post_id;
    public static final int thirdResId = R.raw.wister_id;

}
