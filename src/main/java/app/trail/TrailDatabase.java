/*
 * Stores GPS trails and saved map locations in one SQLite file, trails.sqlite, inside the "trails"
 * map folder. open() must run first. It opens the file once, and with createTables it also creates
 * the trail, coord and location tables and adds the colour column. The insert, update and delete
 * methods skip the database call when nothing is open, while loadLocations and loadTrails require
 * an open database. A trail's points live in coord, linked by trailid and ordered by seqno;
 * loadTrails joins them back into Trail objects. The companion exposes a sixteen-colour palette
 * and its default entry.
 */
package app.trail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import kotlin.collections.CollectionsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import logging.Logger;

public final class TrailDatabase {
  public static final CompanionHelper companion = new CompanionHelper(null);
  
  /**
   * Sixteen hex colours. defaultColour is taken by index, so reordering this list changes the
   * default.
   */
  private static final ArrayList<String> colours;
  
  private static final String defaultColour;
  
  /**
   * Null before open() succeeds and after close(); each method checks or asserts it.
   */
  private SQLiteDatabase database;
  
  private final String appName = "SQLiteTrails";
  
  /**
   * Table and column names used by the insert, update, delete and load methods. They must match
   * the names in the CREATE statements in open().
   */
  private final String coordTable = "coord";
  
  private final String colourColumn = "colour";
  
  private final String descrColumn = "descr";
  
  private final String fileName = "trails.sqlite";
  
  private final String idColumn = "id";
  
  private final String latitudeColumn = "latitude";
  
  private final String locationTable = "location";
  
  private final String longitudeColumn = "longitude";
  
  private final String seqnoColumn = "seqno";
  
  private final String speedColumn = "speed";
  
  private final String titleColumn = "title";
  
  private final String trailIdColumn = "trailid";
  
  private final String trailTable = "trail";
  
  static {
    // The entry at index 10 is #FF69B4, which becomes the default colour.
    colours = CollectionsKt.arrayListOf(new String[] { "#FFFFFF", "#CDCDCD", "#808080", "#000000", "#8B4513", "#00FF00", "#0066FF", "#FFFF00", "#008000", "#00CCFF", "#FF69B4", "#FFC0CB", "#000096", "#6633F7", "#F07F5A", "#F7C758" });
    String colour = colours.get(10);
    Intrinsics.checkNotNullExpressionValue(colour, "palette[10]");
    defaultColour = colour;
  }
  
  /**
   * Static accessors through which CompanionHelper reads the private statics.
   */
  public static final String access$getDefaultColour$cp() {
    return defaultColour;
  }
  
  public static final ArrayList access$getColours$cp() {
    return colours;
  }
  
  /**
   * Does nothing when the database is closed. Each call must be matched by endTransaction() on the
   * same open database.
   */
  public final void beginTransaction() {
    if (this.database != null)
      this.database.beginTransaction(); 
  }
  
  /**
   * Setting the field to null lets a later open() create a fresh handle.
   */
  public final void close() {
    if (this.database != null) {
      Intrinsics.checkNotNull(this.database);
      this.database.close();
      this.database = null;
    } 
  }
  
  /**
   * LIKE against the id's decimal digits matches only that exact id, because digits contain no
   * wildcards. A missing id, more than one match, or a closed database each log a failure, because
   * count must be exactly 1.
   */
  public final void deleteLocation(int id) {
    String selection = this.idColumn + " LIKE ?";
    String[] args = new String[1];
    args[0] = String.valueOf(id);
    Integer count = null;
    if (this.database != null) {
      SQLiteDatabase db = this.database;
      String table = this.locationTable;
      count = Integer.valueOf(db.delete(table, selection, args));
    } 
    if (count == null || count.intValue() != 1)
      Logger.log("DELETE failure for LOCATION table."); 
  }
  
  /**
   * Deletes the trail's points from coord first, then its row from trail. A trail with no points
   * makes the coord delete return 0 and logs a failure. A closed database skips both deletes and
   * logs nothing.
   */
  public final void deleteTrail(int id) {
    String selection = this.trailIdColumn + " LIKE ?";
    String[] args = new String[1];
    args[0] = String.valueOf(id);
    Integer count = null;
    if (this.database != null) {
      SQLiteDatabase db = this.database;
      String table = this.coordTable;
      count = Integer.valueOf(db.delete(table, selection, args));
    } 
    if (count != null && count.intValue() < 1)
      Logger.log("DELETE failure for COORD table."); 
    selection = this.idColumn + " LIKE ?";
    args = new String[1];
    args[0] = String.valueOf(id);
    count = null;
    if (this.database != null) {
      SQLiteDatabase db = this.database;
      String table = this.trailTable;
      count = Integer.valueOf(db.delete(table, selection, args));
    } 
    if (count != null && count.intValue() != 1)
      Logger.log("DELETE failure for TRAIL table."); 
  }
  
  /**
   * Always marks the transaction successful before ending it, so every change since
   * beginTransaction() is committed; there is no rollback path.
   */
  public final void endTransaction() {
    if (this.database != null)
      this.database.setTransactionSuccessful(); 
    if (this.database != null)
      this.database.endTransaction(); 
  }
  
  /**
   * Returns 0 on success, -4 when the map folder is unavailable, -1 when the directory cannot be
   * created, -2 when the file cannot be opened, and -3 when a CREATE statement fails. An existing
   * handle is reused, so a second open() skips opening the file but still runs the table setup.
   */
  public final int open(Context ctx, boolean createTables) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    MapUtils mapUtils = MapUtils.INSTANCE;
    Context context = ctx.getApplicationContext();
    Intrinsics.checkNotNullExpressionValue(context, "ctx.applicationContext");
    File file = mapUtils.getMapFolder("trails", context);
    if (file == null)
      return -4; 
    // A plain file where the folder should be is deleted, so mkdirs() can create the directory.
    if (file.exists() && !file.isDirectory())
      file.delete(); 
    if (!file.exists() && !file.mkdirs()) {
      Toast.makeText(ctx.getApplicationContext(), "Unable to create trails directory.", Toast.LENGTH_SHORT).show();
      return -1;
    } 
    String path = file.getAbsolutePath() + "/" + this.fileName;
    if (this.database == null)
      try {
        this.database = SQLiteDatabase.openOrCreateDatabase(path, null);
      } catch (Exception exception) {
        exception.printStackTrace();
        Toast.makeText(ctx.getApplicationContext(), "Unable to create trails database.", Toast.LENGTH_SHORT).show();
        return -2;
      }  
    // With createTables false, only the file is opened; no table or column is created.
    if (!createTables)
      return 0; 
    ArrayList<String> arrayList = new ArrayList();
    // Trail and location ids are caller-supplied primary keys, so inserting an existing id fails
    // instead of assigning a new one.
    arrayList.add("\n            CREATE TABLE  IF NOT EXISTS trail (\n\t        id\tINTEGER NOT NULL,\n\t        title\tTEXT NOT NULL,\n\t        descr\tTEXT NOT NULL,\n\t        PRIMARY KEY(id))\n        ");
    // seqno autoincrements, which gives the point order that loadTrails sorts by.
    arrayList.add("\n            CREATE TABLE  IF NOT EXISTS coord (\n        \tseqno\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n\t        trailid\tINTEGER NOT NULL,\n\t        latitude\tREAL NOT NULL,\n\t        longitude\tREAL NOT NULL,\n\t        speed\tREAL NOT NULL)\n        ");
    arrayList.add("\n            CREATE TABLE  IF NOT EXISTS location (\n\t        id\tINTEGER NOT NULL,\n\t        title\tTEXT NOT NULL,\n\t        descr\tTEXT NOT NULL,\n\t        longitude\tREAL NOT NULL,\n\t        latitude\tREAL NOT NULL,\n\t        PRIMARY KEY(id))\n        ");
    arrayList.add("CREATE INDEX  IF NOT EXISTS index_coord_on_trailid ON coord (trailid)");
    arrayList.add("CREATE INDEX  IF NOT EXISTS index_location_on_longitude_latitude ON location (longitude, latitude)");
    // Stops at the first failing statement and returns -3; the statements after it are not run.
    for (String statement : arrayList) {
      try {
        if (this.database != null)
          this.database.execSQL(statement); 
      } catch (Exception exception) {
        exception.printStackTrace();
        // Each of the five statements is longer than 60 characters, so this cut for the log
        // message stays in range.
        statement = statement.substring(0, 60);
        Intrinsics.checkNotNullExpressionValue(statement, "this as java.lang.String\u2026ing(startIndex, endIndex)");
        Logger.log("Unable to " + statement);
        return -3;
      } 
    } 
    // older databases lack the colour column; failure here is only logged
    String alterStatement = "ALTER TABLE location ADD COLUMN colour TEXT";
    try {
      if (this.database != null)
        this.database.execSQL(alterStatement); 
      return 0;
    } catch (Exception exception) {
      Logger.log("Unable to " + alterStatement);
      return 0;
    } 
  }
  
  /**
   * SQLite fills in seqno, so points keep the order they were inserted in. SQLiteDatabase.insert
   * returns -1 on failure, which is logged; a closed database inserts nothing and logs nothing.
   */
  public final void insertCoord(int trailId, LatLng coord, double speed) {
    Intrinsics.checkNotNullParameter(coord, "coord");
    ContentValues contentValues = new ContentValues();
    contentValues.put(this.trailIdColumn, Integer.valueOf(trailId));
    contentValues.put(this.latitudeColumn, Double.valueOf(coord.latitude));
    contentValues.put(this.longitudeColumn, Double.valueOf(coord.longitude));
    contentValues.put(this.speedColumn, Double.valueOf(speed));
    Long rowId = null;
    if (this.database != null) {
      SQLiteDatabase db = this.database;
      String table = this.coordTable;
      rowId = Long.valueOf(db.insert(table, null, contentValues));
    } 
    if (rowId != null && rowId.longValue() == -1L)
      Logger.log("INSERT failure for COORD table."); 
  }
  
  /**
   * A duplicate id makes insert return -1, which is logged rather than thrown.
   */
  public final void insertLocation(int id, String title, String descr, String hexColour, LatLng coord) {
    Intrinsics.checkNotNullParameter(title, "title");
    Intrinsics.checkNotNullParameter(descr, "descr");
    Intrinsics.checkNotNullParameter(hexColour, "hexColour");
    Intrinsics.checkNotNullParameter(coord, "coord");
    ContentValues contentValues = new ContentValues();
    contentValues.put(this.idColumn, Integer.valueOf(id));
    contentValues.put(this.titleColumn, title);
    contentValues.put(this.descrColumn, descr);
    contentValues.put(this.colourColumn, hexColour);
    contentValues.put(this.latitudeColumn, Double.valueOf(coord.latitude));
    contentValues.put(this.longitudeColumn, Double.valueOf(coord.longitude));
    Long rowId = null;
    if (this.database != null) {
      SQLiteDatabase db = this.database;
      String table = this.locationTable;
      rowId = Long.valueOf(db.insert(table, null, contentValues));
    } 
    if (rowId != null && rowId.longValue() == -1L)
      Logger.log("INSERT failure for LOCATION table."); 
  }
  
  /**
   * Same contract as insertLocation: the id must be new, and a duplicate only produces a log
   * entry.
   */
  public final void insertTrail(int id, String title, String descr) {
    Intrinsics.checkNotNullParameter(title, "title");
    Intrinsics.checkNotNullParameter(descr, "descr");
    ContentValues contentValues = new ContentValues();
    contentValues.put(this.idColumn, Integer.valueOf(id));
    contentValues.put(this.titleColumn, title);
    contentValues.put(this.descrColumn, descr);
    Long rowId = null;
    if (this.database != null) {
      SQLiteDatabase db = this.database;
      String table = this.trailTable;
      rowId = Long.valueOf(db.insert(table, null, contentValues));
    } 
    if (rowId != null && rowId.longValue() == -1L)
      Logger.log("INSERT failure for TRAIL table."); 
  }
  
  public final void loadLocations(List<Location2> locations, int from, int to) {
    Intrinsics.checkNotNullParameter(locations, "locations");
    // Drops cached entries whose id lies in [from, to] inclusive. The walk runs backwards so
    // removals don't shift indices still to be visited. Entries outside the range stay.
    for (int i = locations.size() - 1; i >= 0; i--) {
      if (locations.get(i).getId() >= from && locations.get(i).getId() <= to)
        locations.remove(i); 
    } 
    // Fresh rows for the range are appended in id order after the untouched entries. Throws
    // NullPointerException when the database is not open.
    String query = "SELECT * FROM location WHERE id >= " + Integer.valueOf(from) + " AND id <= " + Integer.valueOf(to) + " ORDER BY id";
    SQLiteDatabase db = this.database;
    Intrinsics.checkNotNull(db);
    Cursor cursor = db.rawQuery(query, null);
    Intrinsics.checkNotNullExpressionValue(cursor, "db!!.rawQuery(query, null)");
    while (cursor.moveToNext()) {
      int id = cursor.getInt(cursor.getColumnIndexOrThrow(this.idColumn));
      double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(this.latitudeColumn));
      double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(this.longitudeColumn));
      String descr = cursor.getString(cursor.getColumnIndexOrThrow(this.descrColumn));
      String title = cursor.getString(cursor.getColumnIndexOrThrow(this.titleColumn));
      // colour can be null, because the column added by ALTER has no NOT NULL constraint.
      String colour = cursor.getString(cursor.getColumnIndexOrThrow(this.colourColumn));
      Intrinsics.checkNotNullExpressionValue(title, "title");
      Intrinsics.checkNotNullExpressionValue(descr, "descr");
      locations.add(new Location2(id, title, descr, colour, latitude, longitude));
    } 
    cursor.close();
  }
  
  /**
   * Rebuilds trails whose ids lie in [from, to]: matching entries are removed, then one Trail per
   * id is appended. The inner join returns only trails with at least one point, so a trail without
   * points is removed from the list and not reloaded.
   */
  public final void loadTrails(List<Trail> trails, final int from, final int to) {
    Trail trail = null;
    Intrinsics.checkNotNullParameter(trails, "trails");
    for (int i = trails.size() - 1; i >= 0; i--) {
      if (trails.get(i).getTrailId() >= from && trails.get(i).getTrailId() <= to)
        trails.remove(i); 
    } 
    // Ordered by trail, then by seqno, so each trail's points come together in insertion order.
    String query = "SELECT id, title, descr, coord.* FROM coord INNER JOIN trail ON trail.id = coord.trailid WHERE id >= " + Integer.valueOf(from) + " AND id <= " + Integer.valueOf(to) + " ORDER BY " + this.idColumn + ", " + this.seqnoColumn;
    SQLiteDatabase db = this.database;
    Intrinsics.checkNotNull(db);
    Cursor cursor = db.rawQuery(query, null);
    Intrinsics.checkNotNullExpressionValue(cursor, "db!!.rawQuery(query, null)");
    // currentId 0 means no trail is open yet, so trail ids must be non-zero; rows for trail 0
    // never reach the list.
    int currentId = 0;
    while (cursor.moveToNext()) {
      int trailId = cursor.getInt(cursor.getColumnIndexOrThrow(this.idColumn));
      // a new trail id starts a new trail; the finished one is added to the list
      if (currentId == 0 || currentId != trailId) {
        // Example: rows for ids 3, 3, 5 build trail 3 with two points, add it to the list when id
        // 5 arrives, and then start trail 5.
        if (currentId != 0) {
          if (trail == null)
            Intrinsics.throwUninitializedPropertyAccessException("trailGps"); 
          trails.add(trail);
        } 
        trail = new Trail(trailId);
        String title = cursor.getString(cursor.getColumnIndexOrThrow(this.titleColumn));
        Intrinsics.checkNotNullExpressionValue(title, "getString(getColumnIndexOrThrow(TITLE))");
        trail.setTrailName(title);
        String descr = cursor.getString(cursor.getColumnIndexOrThrow(this.descrColumn));
        Intrinsics.checkNotNullExpressionValue(descr, "getString(getColumnIndexOrThrow(DESCR))");
        trail.setTrailDescription(descr);
      } 
      double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(this.latitudeColumn));
      double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(this.longitudeColumn));
      float speed = cursor.getFloat(cursor.getColumnIndexOrThrow(this.speedColumn));
      if (trail == null) {
        Intrinsics.throwUninitializedPropertyAccessException("trailGps");
        trail = null;
      } 
      trail.addPoint(new LatLng(latitude, longitude), speed);
      currentId = trailId;
    } 
    // The last trail is added here, because the loop adds a trail only when the next id appears.
    if (currentId != 0) {
      if (trail == null)
        Intrinsics.throwUninitializedPropertyAccessException("trailGps"); 
      trails.add(trail);
    } 
    cursor.close();
  }
  
  /**
   * Matches with = rather than LIKE. Zero matching rows is not logged; only a closed database or
   * more than one match is.
   */
  public final void updateLocation(int id, String title, String descr, String hexColour) {
    Intrinsics.checkNotNullParameter(title, "title");
    Intrinsics.checkNotNullParameter(descr, "descr");
    Intrinsics.checkNotNullParameter(hexColour, "hexColour");
    ContentValues contentValues = new ContentValues();
    contentValues.put(this.titleColumn, title);
    contentValues.put(this.descrColumn, descr);
    contentValues.put(this.colourColumn, hexColour);
    String selection = this.idColumn + " = ?";
    String[] args = new String[1];
    args[0] = String.valueOf(id);
    Integer count = null;
    if (this.database != null) {
      SQLiteDatabase db = this.database;
      String table = this.locationTable;
      count = Integer.valueOf(db.update(table, contentValues, selection, args));
    } 
    if (count == null) {
      Logger.log("ERROR: Update to LOCATION failed.");
    } else if (count.intValue() > 1L) {
      Logger.log("WARNING: Update to LOCATION applied to " + count + " records (ie. more than 1).");
    } 
  }
  
  /**
   * Same contract as updateLocation, applied to the trail table's title and descr.
   */
  public final void updateTrail(int id, String title, String descr) {
    Intrinsics.checkNotNullParameter(title, "title");
    Intrinsics.checkNotNullParameter(descr, "descr");
    ContentValues contentValues = new ContentValues();
    contentValues.put(this.titleColumn, title);
    contentValues.put(this.descrColumn, descr);
    String selection = this.idColumn + " = ?";
    String[] args = new String[1];
    args[0] = String.valueOf(id);
    Integer count = null;
    if (this.database != null) {
      SQLiteDatabase db = this.database;
      String table = this.trailTable;
      count = Integer.valueOf(db.update(table, contentValues, selection, args));
    } 
    if (count == null) {
      Logger.log("ERROR: Update to TRAIL failed.");
    } else if (count.intValue() > 1L) {
      Logger.log("WARNING: Update to TRAIL applied to " + count + " records (ie. more than 1).");
    } 
  }
  
  public static final class CompanionHelper {
    private CompanionHelper() {}
    
    public CompanionHelper(DefaultConstructorMarker marker) {
      this();
    }
    
    public final String getDefaultColour() {
      return TrailDatabase.access$getDefaultColour$cp();
    }
    
    /**
     * Returns the shared static list itself, so changes made through it alter the palette every
     * caller sees.
     */
    public final ArrayList<String> getPalette() {
      return TrailDatabase.access$getColours$cp();
    }
  }
}
