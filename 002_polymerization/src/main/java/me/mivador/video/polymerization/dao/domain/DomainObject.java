package me.mivador.video.polymerization.dao.domain;

import me.mivador.video.polymerization.dao.annotation.NeedStore;
import me.mivador.video.polymerization.domain.ColumnNames;

/**
 * Base of the stored classes. Storer looks up getId and setId on the direct superclass of a
 * stored class, so both stay declared here.
 */
public abstract class DomainObject {

    @NeedStore(name = ColumnNames.ID)
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
