/*
 * Implements Dao over one SQLite file, data.db, using Storer's reflection helpers to map each
 * DomainObject to a table name, to ContentValues and back. The helper, the Context and the open
 * flag are static, so every instance shares one helper created on first use. Each operation
 * reopens the database through openDatabase before running. The constructor opens it once and
 * retries after one specific failure. Tables for the classes in StoreRegistrar are created when
 * the file is first made.
 */
package me.mivador.video.polymerization.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import junit.framework.Assert;

import me.mivador.video.polymerization.dao.Dao;
import me.mivador.video.polymerization.dao.StoreRegistrar;
import me.mivador.video.polymerization.dao.domain.DomainObject;
import me.mivador.video.polymerization.dao.support.Storer;

public abstract class DaoImpl implements Dao {
    private static SQLiteOpenHelper DBHelper;

    /**
     * Set by the latest constructor call; getDatabaseHelper builds the helper with whatever
     * context is stored here.
     */
    protected static Context context;

    private static boolean fromSdcard = false;

    
    /**
     * Static synchronized, so concurrent first calls create only one helper for data.db at version
     * 1.
     */
    private synchronized static SQLiteOpenHelper getDatabaseHelper() {
        if (DBHelper == null) {
            DBHelper = new DatabaseHelper(context, "data.db", 1);
        }
        return DBHelper;
    }

    public DaoImpl(Context context) {
        try {
        	fromSdcard = false;
    		DaoImpl.context = context;
        	db = openDatabase();
		} catch (SQLiteException ex) {
			// Only this exact message leads to the second attempt; any other failure propagates to
			// the caller.
			if (!"unable to open database file".equalsIgnoreCase(ex.getMessage())) {
				throw ex;
			}
		    close();
			fromSdcard = true;
    		DaoImpl.context = context;
			db = openDatabase();
		}
    }
    
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * A read-only handle is closed and requested again. On SQLiteException the helper is discarded
	 * and rebuilt once, and a second failure propagates.
	 */
	protected static synchronized SQLiteDatabase openDatabase() {
        SQLiteDatabase db = null;  	        
        try {
            db = getDatabaseHelper().getWritableDatabase();
			if (db.isReadOnly()) {
				db.close();
				db = getDatabaseHelper().getWritableDatabase();
			}
		} catch (SQLiteException e) {
			getDatabaseHelper().close();
			DBHelper = null;
			db = getDatabaseHelper().getWritableDatabase();
		}
        
        return db;
    }    

    protected SQLiteDatabase db;

    /**
     * Any exception silently stops the remaining steps.
     */
    private synchronized void close() {
        try {
            getDatabaseHelper().close();
            db.close();
            db = null;
            DBHelper = null;
        } catch (Exception e) {            
        }
    }

    /**
     * Returns true only after an insert. A null object returns false, and so does one whose id
     * already has a row, which is updated instead.
     */
    public boolean save(DomainObject domain) {
        if (domain == null) {
            return false;
        }

        if (domain.getId() != null) {
            DomainObject tempObject = this.findById(domain.getId(), domain.getClass());
            if (tempObject != null) {
                update(domain);
                return false;
            }
        }

        String tableName = Storer.getStoreAnnotationTableName(domain.getClass());
        ContentValues values = null;
        try {
            values = Storer.getStoreContentValues(domain);
        } catch (NoSuchMethodException e) {
            // assertEquals of 1 and 0 always fails, so any reflection error aborts with an
            // AssertionFailedError.
            Assert.assertEquals("NoSuchMethodException", 1, 0);
        } catch (InvocationTargetException e) {
            Assert.assertEquals("InvocationTargetException", 1, 0);
        } catch (IllegalAccessException e) {
            Assert.assertEquals("IllegalAccessException", 1, 0);
        } catch (ClassNotFoundException e) {
            Assert.assertEquals("ClassNotFoundException", 1, 0);
        } catch (InstantiationException e) {
            Assert.assertEquals("InstantiationException", 1, 0);
        }

		db = openDatabase();
		
        long id = db.insert(tableName, null, values);
		// insert returns the new row id, or -1 on error, and that value becomes the object's id.
		domain.setId((int) id);
        return true;
    }

    public void delete(int id, Class<? extends DomainObject> clazz) {
        String tableName = Storer.getStoreAnnotationTableName(clazz);
        db = openDatabase();
        db.delete(tableName, "_id=?", new String[] { String.valueOf(id) });
    }

    public void delete(DomainObject domain) {
        // The object must carry an id; it is cleared afterwards so a later save inserts again.
        Assert.assertNotNull("DomainObject doesn't be saved.", domain.getId());

        this.delete(domain.getId().intValue(), domain.getClass());
        domain.setId(null);
    }

    public void update(DomainObject domain) {
        String tableName = Storer.getStoreAnnotationTableName(domain.getClass());
        ContentValues values = null;
        try {
            values = Storer.getStoreContentValues(domain);
        } catch (NoSuchMethodException e) {
            Assert.assertEquals("NoSuchMethodException", 1, 0);
        } catch (InvocationTargetException e) {
            Assert.assertEquals("InvocationTargetException", 1, 0);
        } catch (IllegalAccessException e) {
            Assert.assertEquals("IllegalAccessException", 1, 0);
        } catch (ClassNotFoundException e) {
            Assert.assertEquals("ClassNotFoundException", 1, 0);
        } catch (InstantiationException e) {
            Assert.assertEquals("InstantiationException", 1, 0);
        }
        db = openDatabase();
        db.update(tableName, values, "_id=?", new String[] { String.valueOf(domain.getId()) });
    }

    /**
     * Only the first matching row is mapped; with no row the result is null.
     */
    public DomainObject findById(int id, Class<? extends DomainObject> clazz) {
        String tableName = Storer.getStoreAnnotationTableName(clazz);
        db = openDatabase();
        Cursor cursor = db.rawQuery("select * from " + tableName + " where _id = ?",
                                    new String[] { String.valueOf(id) });

        DomainObject resultDomain = null;
        if (cursor.moveToFirst()) {
            resultDomain = Storer.dbCursorToDomainObject(cursor, clazz);
        }
        cursor.close();
        return resultDomain;
    }
	
	/**
	 * True when at least one row in the named table has this _id.
	 */
	public boolean exist(int key, String tableName) {
		StringBuffer sql = new StringBuffer();
		sql.append("select 1 from ").append(tableName).append(" where ")
				.append("_id")
				.append(" =  ?");		
		db = openDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), new String[] {String.valueOf(key)});
		int result = cursor.getCount();
		cursor.close();
		
		return result > 0;
	}

    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        /**
         * Runs when data.db is first created and builds each registered class's table inside one
         * transaction.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.beginTransaction();
            ArrayList<Class<? extends DomainObject>> list = StoreRegistrar.getAllNeedStoreList();
            for (Class<? extends DomainObject> clazz : list) {
                Storer.generateCreate(clazz, db);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.beginTransaction();
            ArrayList<Class<? extends DomainObject>> list = StoreRegistrar.getAllNeedStoreList();
            for (Class<? extends DomainObject> clazz : list) {
              Storer.generateUpdate(clazz, db);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
}
