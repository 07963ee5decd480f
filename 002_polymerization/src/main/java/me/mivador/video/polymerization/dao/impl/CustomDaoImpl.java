/*
 * Concrete DaoImpl with no added behavior, so the abstract base can be created from a Context.
 */
package me.mivador.video.polymerization.dao.impl;

import android.content.Context;

public class CustomDaoImpl extends DaoImpl {

    public CustomDaoImpl(Context context) {
        super(context);
    }
}
