/*
 * Gathers integer constants under readable names so other code can refer to them from one place.
 * ID is a literal number; every other field is assigned from a field of R.string.
 */
package app.trail;

/**
 * Holds one fixed string identifier and the string resource ids the app reads, as compile-time constants.
 */
public final class StringIds {
  /**
   * ID is the only literal here and is not tied to any R.string field.
   */
  public static final int ID = 2131820553;
  /**
   * These four names differ from the R.string names they read. MAPS_FOLDER reads maps_folder,
   * IMPORT_ID_KEY reads trailIdName, and the two map labels read storage_internal and
   * storage_sdcard. Searching for any of them needs both names.
   */
  public static final int MAPS_FOLDER = R.string.maps_folder;
  public static final int IMPORT_ID_KEY = R.string.trailIdName;
  public static final int FIRST_MAP_LABEL = R.string.storage_internal;
  public static final int OTHER_MAP_LABEL = R.string.storage_sdcard;
  /**
   * From here on, each field has the exact name of the R.string field it reads, in alphabetical
   * order, so a new entry can be placed by its name.
   */
  public static final int chooserTitle = R.string.chooserTitle;
  public static final int disclaimerText = R.string.disclaimerText;
  public static final int exportFileName = R.string.exportFileName;
  public static final int firstInternetMap = R.string.firstInternetMap;
  public static final int headingTitle = R.string.headingTitle;
  public static final int internetMapsHeading = R.string.internetMapsHeading;
  public static final int localMapsHeading = R.string.localMapsHeading;
  /**
   * The location* and trail* groups each name the same eight labels: delete, description, footer,
   * heading, lines, markers, name and subheading. A label added to one group has no counterpart in
   * the other until it is added there too.
   */
  public static final int locationDeleteLabel = R.string.locationDeleteLabel;
  public static final int locationDescriptionLabel = R.string.locationDescriptionLabel;
  public static final int locationFooter = R.string.locationFooter;
  public static final int locationHeading = R.string.locationHeading;
  public static final int locationLinesLabel = R.string.locationLinesLabel;
  public static final int locationMarkersLabel = R.string.locationMarkersLabel;
  public static final int locationNameLabel = R.string.locationNameLabel;
  public static final int locationSubheading = R.string.locationSubheading;
  /**
   * Eighteen menu* constants follow; menuHideTargetLine and menuShowTargetLine form a pair.
   */
  public static final int menuAusGeo = R.string.menuAusGeo;
  public static final int menuCanadianApp = R.string.menuCanadianApp;
  public static final int menuContact = R.string.menuContact;
  public static final int menuExport = R.string.menuExport;
  public static final int menuExtraFeatures = R.string.menuExtraFeatures;
  public static final int menuGoldNsw = R.string.menuGoldNsw;
  public static final int menuGoldQld = R.string.menuGoldQld;
  public static final int menuHideTargetLine = R.string.menuHideTargetLine;
  public static final int menuHistory = R.string.menuHistory;
  public static final int menuManageSubscriptions = R.string.menuManageSubscriptions;
  public static final int menuMonthly = R.string.menuMonthly;
  public static final int menuOnlineDocument = R.string.menuOnlineDocument;
  public static final int menuOnlineOption = R.string.menuOnlineOption;
  public static final int menuPrivacy = R.string.menuPrivacy;
  public static final int menuShowTargetLine = R.string.menuShowTargetLine;
  public static final int menuSubscribe = R.string.menuSubscribe;
  public static final int menuTtsSettings = R.string.menuTtsSettings;
  public static final int menuWebsite = R.string.menuWebsite;
  public static final int noLayer = R.string.noLayer;
  public static final int noTransparency = R.string.noTransparency;
  public static final int secondInternetMap = R.string.secondInternetMap;
  public static final int thirdInternetMap = R.string.thirdInternetMap;
  public static final int trailButtonA = R.string.trailButtonA;
  public static final int trailButtonB = R.string.trailButtonB;
  public static final int trailDeleteLabel = R.string.trailDeleteLabel;
  public static final int trailDescriptionLabel = R.string.trailDescriptionLabel;
  public static final int trailFooter = R.string.trailFooter;
  public static final int trailHeading = R.string.trailHeading;
  public static final int trailLinesLabel = R.string.trailLinesLabel;
  public static final int trailMarkersLabel = R.string.trailMarkersLabel;
  public static final int trailNameLabel = R.string.trailNameLabel;
  public static final int trailSubheading = R.string.trailSubheading;
  public static final int transparenciesHeading = R.string.transparenciesHeading;
  public static final int ttsUtteranceId = R.string.ttsUtteranceId;
}
