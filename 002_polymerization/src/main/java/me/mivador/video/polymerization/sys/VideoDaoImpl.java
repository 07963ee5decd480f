/*
 * Reads and writes favourite Video rows through the database helpers inherited from DaoImpl. The
 * table name comes from Storer's annotations on Video, and Storer also turns each cursor row back
 * into a Video. A favourite is matched by the _n and _p columns, which are bound to the video's
 * name and parser.
 */
package me.mivador.video.polymerization.sys;

import android.content.Context;
import android.database.Cursor;

import java.util.Vector;

import me.mivador.video.polymerization.dao.impl.DaoImpl;
import me.mivador.video.polymerization.dao.support.Storer;
import me.mivador.video.polymerization.domain.Video;

public class VideoDaoImpl extends DaoImpl {

    public VideoDaoImpl(Context context) {
        super(context);
    }

    /**
     * Returns every stored favourite, newest first by descending _id, or an empty Vector when the
     * table has no rows.
     */
    public Vector<Video> getFavorites() {
        Vector<Video> videos = new Vector<Video>();

        Cursor cursor = null;
        try {
            db = openDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("select * from ").append(Storer.getStoreAnnotationTableName(Video.class))
                .append(" order by _id desc");
            cursor = db.rawQuery(sb.toString(), new String[] {});
            while (cursor.moveToNext()) {
                Video video = (Video) Storer.dbCursorToDomainObject(cursor, Video.class);
                videos.add(video);
            }
        } finally {
            // The cursor is closed even when mapping a row throws; the database itself is left
            // open.
            if (cursor != null)
                cursor.close();
        }
        return videos;
    }

    public boolean hasFavorites(Video video) {
        Cursor cursor = null;
        try {
            db = openDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("select * from ").append(Storer.getStoreAnnotationTableName(Video.class)).append(" where _n=? and _p=?");
            cursor = db.rawQuery(sb.toString(), new String[] {video.getName(), video.getParser()});
            // True when at least one row has the same name and parser; the finally block still
            // closes the cursor after this return.
            return cursor.moveToFirst();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public void removeFavorites(Video video) {
        db = openDatabase();
        // Deletes every row that matches the name and parser, so duplicates go as well; nothing is
        // reported when no row matches.
        db.delete(Storer.getStoreAnnotationTableName(Video.class), "_n=? and _p=?", new String[] {video.getName(), video.getParser()});
    }
}
