/*
 * Lists the DomainObject classes that get database tables; the list holds only Video.
 */
package me.mivador.video.polymerization.dao;

import java.util.ArrayList;

import me.mivador.video.polymerization.dao.domain.DomainObject;
import me.mivador.video.polymerization.domain.Video;

/**
 * 需要存储到本地数据库的DO类清单
 *  
 */
public final class StoreRegistrar {

    public static ArrayList<Class<? extends DomainObject>> getAllNeedStoreList() {
        ArrayList<Class<? extends DomainObject>> list = new ArrayList<Class<? extends DomainObject>>();
        list.add(Video.class);
        return list;
    }

    /**
     * Builds a new list on every call and matches the exact class, so a subclass of a listed class
     * is not counted.
     */
    public static boolean isStoreObject(Class clazz) {
        return getAllNeedStoreList().contains(clazz);
    }
    
}
