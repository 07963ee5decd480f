/*
 * Holds the SQL templates, accessor-name prefixes, column-name prefix and Java-to-SQLite type
 * table that Storer formats and looks up when it builds schemas and finds getters and setters by
 * reflection.
 */
package me.mivador.video.polymerization.dao.support;

import java.util.HashMap;

import me.mivador.video.polymerization.dao.StoreRegistrar;

public final class Helper {

  public static final String GET = "get";

  public static final String GET_ID = "getId";

  public static final String SET_ID = "setId";

  public static final String SET = "set";

  public static final String IS = "is";

  public static final String PREFIX = "joe_";

  /**
   * Format argument 1 is the table name; every table starts with only the _id key, and Storer adds
   * the other columns one ALTER at a time.
   */
  public static final String CREATE_TABLE = "create table %1$s (_id integer PRIMARY KEY AUTOINCREMENT NOT NULL);";

  public static final String ALTER_TABLE_ADD_COLUMN =
      "alter table %1$s add column %2$s %3$s;";
  
  public static final String CREATE_INDEX = "CREATE INDEX IF NOT EXISTS idx_%1$s ON %2$s('%3$s');";
  
  public static final String CREATE_UNIQUE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS index_%1$s ON %2$s('%3$s');";
  
  private static final String TEXT = "text";
  
  private static final String INTEGER = "integer";
  
  private static final String NUMERIC = "NUMERIC";
  
  private static final String REAL = "REAL";
  
  /**
   * Types missing here, such as String and enums, fall through to TEXT in getColumnType.
   */
  private static final HashMap<Class, String> fieldColumnMap = new HashMap<Class, String>() {

    {
      put(int.class, INTEGER);
      put(Integer.class, NUMERIC);
      put(long.class, NUMERIC);
      put(Long.class, NUMERIC);
      put(boolean.class, INTEGER);
      put(Boolean.class, INTEGER);
      put(Float.class, REAL);
      put(float.class, REAL);
      put(Double.class, REAL);
      put(double.class, REAL);
    }

  };

  /**
   * Referenced store objects are saved by id, hence INTEGER; for example long gives NUMERIC and
   * String gives TEXT.
   */
  public static String getColumnType(final Class clazz) {
    if (StoreRegistrar.isStoreObject(clazz)) {
      return INTEGER;
    } else if (fieldColumnMap.containsKey(clazz)) {
      return fieldColumnMap.get(clazz);
    }
    return TEXT;
  }
}
