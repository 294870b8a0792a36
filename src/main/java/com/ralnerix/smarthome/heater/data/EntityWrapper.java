package com.ralnerix.smarthome.heater.data;

import com.ralnerix.smart.heater.database.data.Entity;

public abstract class EntityWrapper<T extends Entity>
{
    // Wraps an entity in a container; the wrapped entity may be null.

    private T entity;
    /**
     * Separate from the entity's id and never synced with it. Setting one does not change the
     * other.
     */
    private Long id;

    protected EntityWrapper(T entity) {
        this.entity = entity;
    }

    public T getEntity() {
        return entity;
    }

    /**
     * Id kept on the wrapper itself, independent of the wrapped entity's id.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntityId() {
        T entity = getEntity();
        return entity != null ? entity.getId() : null;
    }

    public boolean isEntity() {
        return getEntity() != null;
    }

    /**
     * False whenever no entity is wrapped. A null id matches only an entity whose own id is null.
     */
    public boolean isEqualId(Long id) {
        if (!isEntity()) {
            return false; // not an entity by anyway
        }
        Long entityId = getEntityId();
        if (id != null) {
            return id.equals(entityId);
        } else {
            return entityId == null;
        }
    }

    /**
     * Unlike isEqualId, an entity with a null id never matches here.
     */
    public boolean isEqualIdPrim(long id) {
        if (!isEntity()) {
            return false; // not an entity by anyway
        }
        T entity = getEntity();
        Long entityId = entity != null ? entity.getId() : null;
        return entityId != null && id == entityId;
    }

}
