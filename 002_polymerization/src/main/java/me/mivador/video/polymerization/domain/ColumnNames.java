/*
 * Column names shared by database code; ID reuses the platform's standard BaseColumns row id name.
 */
package me.mivador.video.polymerization.domain;

import android.provider.BaseColumns;

public final class ColumnNames {
    public static final String ID = BaseColumns._ID;
    public static final String NAME = "_n";
    public static final String PARSER = "_p";
    public static final String SELECTION = "selection";
    public static final String LOAD_URL = "loadUrl";
}
