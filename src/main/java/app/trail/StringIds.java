package app.trail;

/**
 * Holds one fixed string identifier and the string ids MapUtils reads, as compile-time constants.
 */
public final class StringIds {
  public static final int ID = 2131820553;
  public static final int MAPS_FOLDER = R.string.maps_folder;
  public static final int IMPORT_ID_KEY = R.string.trailIdName;
  public static final int FIRST_MAP_LABEL = R.string.storage_internal;
  public static final int OTHER_MAP_LABEL = R.string.storage_sdcard;
}
