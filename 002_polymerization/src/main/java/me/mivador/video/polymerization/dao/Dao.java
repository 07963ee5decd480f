/*
 * Persistence contract for DomainObject records identified by an integer id: save, update, delete
 * by id or by object, and find by id within a given class.
 */
package me.mivador.video.polymerization.dao;

import me.mivador.video.polymerization.dao.domain.DomainObject;

public interface Dao {
    
    public boolean save(DomainObject domain);
    
    public void delete(int id, Class<? extends DomainObject> clazz);

    public void delete(DomainObject domain);

    public void update(DomainObject domain);

    public DomainObject findById(int id, Class<? extends DomainObject> clazz);
}
