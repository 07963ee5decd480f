/*
 * Tests Storer and VideoDaoImpl on Robolectric's SQLite. It covers table and column names taken
 * from the annotations and adding the columns missing from an older table. It also covers saving,
 * finding, listing and deleting Video rows, and reading back a subclass with inherited fields, a
 * null stored reference and a null enum under a Turkish default locale.
 */
package me.mivador.video.polymerization.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.mivador.video.polymerization.AppTest;
import me.mivador.video.polymerization.dao.annotation.NeedStore;
import me.mivador.video.polymerization.dao.support.Storer;
import me.mivador.video.polymerization.domain.Video;
import me.mivador.video.polymerization.sys.VideoDaoImpl;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StoreTest extends AppTest {

    static List<String> columns(SQLiteDatabase db) {
        List<String> columns = new ArrayList<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info('joe_video')", new String[0]);
        while (cursor.moveToNext()) {
            columns.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        return columns;
    }

    /**
     * A Video with parser and setRes filled in, as the DAO tests save it.
     */
    static Video video(String name) {
        Video video = new Video(name, "http://v.qq.com/pic/qq1001.png");
        video.setParser("me.mivador.video.parser.QQ");
        video.setSetRes("[]");
        return video;
    }

    /** A stored class with inherited stored fields, a reference to a stored object and an enum. */
    public static class Clip extends Video {
        @NeedStore
        private Video source;
        @NeedStore
        private TimeUnit unit;

        public Video getSource() {
            return source;
        }

        public void setSource(Video source) {
            this.source = source;
        }

        public TimeUnit getUnit() {
            return unit;
        }

        public void setUnit(TimeUnit unit) {
            this.unit = unit;
        }
    }

    @Test
    public void inheritedFieldsAndNullReferencesAndEnumsComeBackUnderATurkishLocale() {
        VideoDaoImpl dao = new VideoDaoImpl(RuntimeEnvironment.getApplication());
        // Creates Clip's table on the DAO's database before anything is saved.
        Storer.generateCreate(Clip.class, dao.db);
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            Clip clip = new Clip();
            clip.setName("功夫");
            clip.setImage("http://v.qq.com/pic/qq1001.png");
            assertTrue(dao.save(clip));
            Clip stored = (Clip) dao.findById(clip.getId(), Clip.class);
            assertEquals("功夫", stored.getName());
            assertEquals("http://v.qq.com/pic/qq1001.png", stored.getImage());
            assertNull(stored.getSource());
            assertNull(stored.getUnit());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void storerNamesTheTableAndColumnsFromTheAnnotations() {
        VideoDaoImpl dao = new VideoDaoImpl(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = dao.db;
        assertEquals("joe_video", Storer.getStoreAnnotationTableName(Video.class));
        // Column order is checked as well: the id first, then the names given by the annotations.
        assertEquals("[_id, _n, _p, joe_image, joe_desc, joe_setres]", columns(db).toString());

        db.execSQL("drop table joe_video");
        // An older table with only two columns; generateUpdate must add the four missing ones, in
        // the same order.
        db.execSQL("create table joe_video (_id integer PRIMARY KEY AUTOINCREMENT NOT NULL, _n text)");
        Storer.generateUpdate(Video.class, db);
        assertEquals("[_id, _n, _p, joe_image, joe_desc, joe_setres]", columns(db).toString());
    }

    @Test
    public void saveInsertsNewObjectsAndUpdatesStoredOnes() {
        VideoDaoImpl dao = new VideoDaoImpl(RuntimeEnvironment.getApplication());
        Video video = video("功夫");
        // save gives true when it inserts the row and sets the object's id, and false when the
        // object already has an id and is updated.
        assertTrue(dao.save(video));
        int id = video.getId();
        video.setDesc("一条街上的功夫高手。");
        assertFalse(dao.save(video));
        Video stored = (Video) dao.findById(id, Video.class);
        assertEquals("一条街上的功夫高手。", stored.getDesc());
        assertEquals("me.mivador.video.parser.QQ", stored.getParser());
        // The one saved video is the only favorite.
        assertEquals(1, dao.getFavorites().size());

        dao.delete(video);
        // delete clears the object's id as well as its row.
        assertNull(video.getId());
        assertNull(dao.findById(id, Video.class));
    }
}
