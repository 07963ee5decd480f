package me.mivador.video.polymerization.dao.support;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import junit.framework.Assert;

import me.mivador.video.polymerization.dao.StoreRegistrar;
import me.mivador.video.polymerization.dao.annotation.NeedStore;
import me.mivador.video.polymerization.dao.domain.DomainObject;

public final class Storer {

  /**
   * Precondition: the table must not exist yet, since createTable issues a plain create table that
   * fails on an existing one. The table comes first with only _id, then each stored field adds a
   * column and, when NeedStore.index is set, an index.
   */
  public static void generateCreate(Class<? extends DomainObject> domainObjectClass, SQLiteDatabase database) {
    String tableName = createTable(domainObjectClass, database);
    Field[] fields = domainObjectClass.getDeclaredFields();
    for (Field field : fields) {
      if (!field.isAnnotationPresent(NeedStore.class)) {
        continue;
      }
      NeedStore needStore = field.getAnnotation(NeedStore.class);
      String fieldName = needStore.name();
      fieldName = Storer.generateFieldName(fieldName, field.getName());
      // The key column already exists from CREATE_TABLE, so a field whose annotation names it _id
      // adds nothing; an unnamed field title would instead become joe_title.
      if ("_id".equals(fieldName)) {
        continue;
      }
      alterAndAddColumn(database, tableName, field, fieldName);
      if (needStore.index()) {
        createIndexColumn(database, tableName, fieldName);
      }
    }
    // Walks up to and including Object, whose getSuperclass is null; tableName was fixed before,
    // so reassigning domainObjectClass only changes which fields are read. A column name repeated
    // across the hierarchy makes the second ALTER fail in execSQL.
    while (domainObjectClass.getSuperclass() != null) {
      domainObjectClass = (Class<? extends DomainObject>) domainObjectClass.getSuperclass();
      fields = domainObjectClass.getDeclaredFields();
      for (Field field : fields) {
        if (!field.isAnnotationPresent(NeedStore.class)) {
          continue;
        }
        NeedStore needStore = field.getAnnotation(NeedStore.class);
        String fieldName = needStore.name();
        fieldName = generateFieldName(fieldName, field.getName());
        if ("_id".equals(fieldName)) {
          continue;
        }
        alterAndAddColumn(database, tableName, field, fieldName);
        if (needStore.index()) {
          createIndexColumn(database, tableName, fieldName);
        }
      }
    }
  }

  /**
   * Adds columns, and their indexes, for stored fields that have no column yet. Existing column
   * types are never altered or dropped.
   */
  public static void generateUpdate(
      Class<? extends DomainObject> domainObjectClass, SQLiteDatabase database) {
    String tableName = getStoreAnnotationTableName(domainObjectClass);
    // table_info returns one row per column, with name and type, and no rows when the table does
    // not exist, which sends control to generateCreate.
    String sql = "PRAGMA table_info('" + tableName + "')";
    Cursor cursor = database.rawQuery(sql, new String[0]);
    if (cursor.getCount() == 0) {
      cursor.close();
      Storer.generateCreate(domainObjectClass, database);
    } else {
      HashMap<String, String> columns = new HashMap<String, String>();
      while (cursor.moveToNext()) {
        String columnName = cursor.getString(cursor.getColumnIndex("name"));
        String columnType = cursor.getString(cursor.getColumnIndex("type"));
        columns.put(columnName, columnType);
      }
      cursor.close();
      Field[] fields = domainObjectClass.getDeclaredFields();
      for (Field field : fields) {
        if (!field.isAnnotationPresent(NeedStore.class)) {
          continue;
        }
        NeedStore needStore = field.getAnnotation(NeedStore.class);
        String fieldName = needStore.name();
        fieldName = Storer.generateFieldName(fieldName, field.getName());
        // _id is listed by table_info, so a field mapped to it is skipped here without a separate
        // check. The index is still requested for existing columns because CREATE INDEX IF NOT
        // EXISTS does nothing when it is already there.
        if (columns.containsKey(fieldName)) {
          if (needStore.index()) {
            createIndexColumn(database, tableName, fieldName);
          }
          continue;
        }
        alterAndAddColumn(database, tableName, field, fieldName);
        if (needStore.index()) {
          createIndexColumn(database, tableName, fieldName);
        }
      }
      // Superclass fields are checked against the same column snapshot; columns added during this
      // call are not put into it.
      while (domainObjectClass.getSuperclass() != null) {
        domainObjectClass = (Class<? extends DomainObject>) domainObjectClass.getSuperclass();
        fields = domainObjectClass.getDeclaredFields();
        for (Field field : fields) {
          if (!field.isAnnotationPresent(NeedStore.class)) {
            continue;
          }
          NeedStore needStore = field.getAnnotation(NeedStore.class);
          String fieldName = needStore.name();
          fieldName = generateFieldName(fieldName, field.getName());
          if (columns.containsKey(fieldName)) {
            if (needStore.index()) {
              createIndexColumn(database, tableName, fieldName);
            }
            continue;
          }
          alterAndAddColumn(database, tableName, field, fieldName);
          if (needStore.index()) {
            createIndexColumn(database, tableName, fieldName);
          }
        }
      }
    }
  }

  /**
   * Reads the stored fields of the object's class and of its superclasses, each through the
   * getter that the declaring class holds. DomainObject's id is one of them: _id is put only when
   * set, which leaves new objects to the table's autoincrement.
   */
  public static ContentValues getStoreContentValues(DomainObject object)
      throws NoSuchMethodException, InvocationTargetException, IllegalAccessException,
      ClassNotFoundException, InstantiationException {
    // A null object fails here with an AssertionFailedError before any reflection runs.
    Assert.assertNotNull(object);
    ContentValues contentValues = new ContentValues();
    ArrayList<Field> fields = new ArrayList<Field>();
    // Fields are gathered subclass first up to Object, and each keeps its declaring class for the
    // getter lookup below.
    for (Class<?> domainObjectClass = object.getClass(); domainObjectClass != null;
        domainObjectClass = domainObjectClass.getSuperclass()) {
      fields.addAll(Arrays.asList(domainObjectClass.getDeclaredFields()));
    }
    for (Field field : fields) {
      if (!field.isAnnotationPresent(NeedStore.class)) {
        continue;
      }
      String getMethodName = generateGetMethod(field);
      NeedStore needStore = field.getAnnotation(NeedStore.class);
      String fieldName = needStore.name();
      fieldName = generateFieldName(fieldName, field.getName());
      // A referenced store object is written as its id; a null reference puts nothing for the
      // column.
      if (StoreRegistrar.isStoreObject(field.getType())) {
        Class<?> doClass = Class.forName(field.getType().getName());
        Method getDomain = field.getDeclaringClass().getDeclaredMethod(getMethodName);
        Object doObject = getDomain.invoke(object);
        if (doObject != null) {
          // getId is looked up on the referenced type's direct superclass, so that type must
          // extend the class declaring getId directly, or NoSuchMethodException is thrown.
          Method getDomainId = doClass.getSuperclass().getDeclaredMethod(Helper.GET_ID);
          Object id = getDomainId.invoke(doObject);
          // A referenced object that was never saved has no id yet, so it must be stored before
          // the object that points to it.
          Assert.assertNotNull(
              "DomainObject field "
                  + field.getName()
                  + " does not be stored, make sure "
                  + field.getName()
                  + " has been saved.",
              id);
          // The id must be an Integer at runtime, or the cast throws ClassCastException.
          contentValues.put(fieldName, (Integer) id);
        }
        continue;
      }
      // The getter must be declared by the class that declares the field, not only inherited by
      // it.
      Object getObject = field.getDeclaringClass().getDeclaredMethod(getMethodName).invoke(object);
      // Null values put nothing, so on insert the column takes its default and on update it keeps
      // its stored value.
      if (getObject != null) {
        // The value's runtime class picks the put overload; Boolean is written as 1 or 0, which
        // invokeValueToObject reads back as getInt == 1, and enums as their constant name. Any
        // other type reaches the String cast and throws ClassCastException.
        Class<? extends Object> fieldType = getObject.getClass();
        if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
          contentValues.put(fieldName, (Integer) getObject);
        } else if (fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
          contentValues.put(fieldName, (Boolean) getObject);
        } else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
          contentValues.put(fieldName, (Long) getObject);
        } else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) {
          contentValues.put(fieldName, (Float) getObject);
        } else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
          contentValues.put(fieldName, (Double) getObject);
        } else if (fieldType.isEnum()) {
          contentValues.put(fieldName, ((Enum) getObject).name());
        } else {
          contentValues.put(fieldName, (String) getObject);
        }
      }
    }
    return contentValues;
  }

  @SuppressWarnings(value = "unchecked")
  public static DomainObject dbCursorToDomainObject(
      Cursor cursor, Class<? extends DomainObject> domainObjectClass) {
    // Stays null when any step fails, since every exception is caught and printed below, so a null
    // result means the row could not be read.
    DomainObject out = null;
    try {
      // The class needs a public no-argument constructor, and the cursor must already sit on the
      // row to read; this method does not move it.
      Class<?> objectClass = Class.forName(domainObjectClass.getName());
      Constructor<?> ctor = objectClass.getConstructor();
      Object object = ctor.newInstance();
      Field[] fields = domainObjectClass.getDeclaredFields();
      for (Field field : fields) {
        if (field.isAnnotationPresent(NeedStore.class)) {
          invokeValueToObject(cursor, domainObjectClass, object, field);
        }
      }
      // Superclass fields are filled on the same instance, each call passing its own declaring
      // class so setters are found where they are declared.
      while (domainObjectClass.getSuperclass() != null) {
        domainObjectClass = (Class<? extends DomainObject>) domainObjectClass.getSuperclass();
        fields = domainObjectClass.getDeclaredFields();
        for (Field field : fields) {
          if (field.isAnnotationPresent(NeedStore.class)) {
            invokeValueToObject(cursor, domainObjectClass, object, field);
          }
        }
      }
      out = (DomainObject) object;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return out;
  }

  @SuppressWarnings("unchecked")
  private static void invokeValueToObject(
      Cursor cursor, Class<? extends DomainObject> clazz, Object object, Field field)
      throws IllegalAccessException, InvocationTargetException, NoSuchMethodException,
          ClassNotFoundException, InstantiationException {
    // Column names come from generateFieldName exactly as on the write side. A column absent from
    // the cursor gives index -1, which makes the read fail and dbCursorToDomainObject return null.
    NeedStore needStore = field.getAnnotation(NeedStore.class);
    String fieldName = needStore.name();
    fieldName = generateFieldName(fieldName, field.getName());
    String setMethod = generateSetMethod(field);
    Class<?> fieldType = field.getType();
    if (StoreRegistrar.isStoreObject(fieldType)) {
      // Referenced domain objects are stored by id; build a stub carrying only that id
      Class<?> doClass = Class.forName(fieldType.getName());
      Constructor<?> ctor = doClass.getConstructor();
      Object domainObject = ctor.newInstance();
      // The stub is built even for a null column; the check below only decides whether it is
      // passed on.
      Integer fieldTypeValue = cursor.getInt(cursor.getColumnIndex(fieldName));
      doClass
          .getSuperclass()
          .getDeclaredMethod(Helper.SET_ID, Integer.class)
          .invoke(domainObject, fieldTypeValue);
      // The setter is looked up on the class that declares the field, with the field's declared
      // type as its parameter. A null column, saved from a null reference, sets null.
      clazz.getDeclaredMethod(setMethod, fieldType)
          .invoke(object, cursor.isNull(cursor.getColumnIndex(fieldName)) ? null : domainObject);
    } else {
      Object value;
      // An enum name in the column that matches no constant makes Enum.valueOf throw
      // IllegalArgumentException, so the whole row yields null.
      if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
        value = cursor.getInt(cursor.getColumnIndex(fieldName));
      } else if (fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
        // Booleans are kept as 1 or 0; any other stored value reads as false.
        value = cursor.getInt(cursor.getColumnIndex(fieldName)) == 1;
      } else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
        value = cursor.getLong(cursor.getColumnIndex(fieldName));
      } else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) {
        value = cursor.getFloat(cursor.getColumnIndex(fieldName));
      } else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
        value = cursor.getDouble(cursor.getColumnIndex(fieldName));
      } else if (fieldType.isEnum()) {
        // A null column, saved from a null enum, stays null.
        value = cursor.isNull(cursor.getColumnIndex(fieldName)) ? null :
            Enum.valueOf(
                (Class<Enum>) Class.forName(fieldType.getName()),
                cursor.getString(cursor.getColumnIndex(fieldName)));
      } else {
        value = cursor.getString(cursor.getColumnIndex(fieldName));
      }
      // The setter's parameter type must equal the field's declared type exactly: a field int
      // count needs setCount(int), and setCount(Integer) is not found.
      clazz.getDeclaredMethod(setMethod, fieldType).invoke(object, value);
    }
  }

  /**
   * Only a primitive boolean field gets the is prefix: active of type boolean gives isActive, of
   * type Boolean gives getActive, and title gives getTitle.
   */
  private static String generateGetMethod(Field field) {
    String getMethodName;
    String fieldName = field.getName();
    field.setAccessible(true);
    boolean isBoolean = field.getType().equals(boolean.class);
		getMethodName =
				(isBoolean ? Helper.IS : Helper.GET)
						+ fieldName.toUpperCase(Locale.ENGLISH).charAt(0)
						+ fieldName.substring(1);
    return getMethodName;
  }

  /**
   * Always uses the set prefix, so a boolean field active pairs isActive with setActive.
   */
  private static String generateSetMethod(Field field) {
    String setMethodName;
    String fieldName = field.getName();
    field.setAccessible(true);
    setMethodName = Helper.SET + fieldName.toUpperCase(Locale.ENGLISH).charAt(0) + fieldName.substring(1);
    return setMethodName;
  }

  public static String getStoreAnnotationTableName(
      Class<? extends DomainObject> domainObjectClass) {
    // Defaults to the prefix plus the lowercased simple name, for example VideoItem gives
    // joe_videoitem; a non-empty name on a class-level NeedStore replaces it as is.
    String tableName = Helper.PREFIX + domainObjectClass.getSimpleName().toLowerCase();
    boolean annotationPresent = domainObjectClass.isAnnotationPresent(NeedStore.class);
    if (annotationPresent) {
      NeedStore storeAnnotation = domainObjectClass.getAnnotation(NeedStore.class);
      if (!"".equals(storeAnnotation.name())) {
        tableName = storeAnnotation.name();
      }
    }
    return tableName;
  }

  public static String generateFieldName(String fieldName, String finalFieldName) {
    // An empty or null annotation name yields the prefix plus the lowercased field name, for
    // example playCount gives joe_playcount; a given name is used as is.
    if (TextUtils.isEmpty(fieldName)) {
      return Helper.PREFIX + finalFieldName.toLowerCase();
    } else {
      return fieldName;
    }
  }

  public static String createTable(
      Class<? extends DomainObject> tableClass, SQLiteDatabase database) {
    String tableName = getStoreAnnotationTableName(tableClass);
    String sql = String.format(Helper.CREATE_TABLE, tableName);
    database.execSQL(sql);
    return tableName;
  }

  public static void alterAndAddColumn(
      SQLiteDatabase database, String tableName, Field field, String columnName) {
    Class<?> fieldType = field.getType();
    // For example a long field duration on table joe_video runs alter table joe_video add column
    // joe_duration NUMERIC;.
    String type = Helper.getColumnType(fieldType);
    database.execSQL(String.format(Helper.ALTER_TABLE_ADD_COLUMN, tableName, columnName, type));
  }
  
  public static void createIndexColumn(SQLiteDatabase database, String tableName, String columnName) {
    // Index names join table and column, for example idx_joe_video_joe_duration, and IF NOT EXISTS
    // makes repeated calls harmless, which generateUpdate relies on.
    String indexName = tableName + "_" + columnName;
    database.execSQL(String.format(Helper.CREATE_INDEX, indexName, tableName, columnName));
  }
}
