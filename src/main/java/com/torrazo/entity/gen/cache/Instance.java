package com.torrazo.entity.gen.cache;

import java.io.Serializable;

/**
 * {@link Instance} contains the entity's instance name in addition to the decorated name of the entity
 *
 */
public class Instance implements Comparable<Instance>, Serializable {

    /**
     * Fixed serial version, so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;
    private String name;
    private String decoratedName;

    /**
     * @param name - instance name
     * @param decoratedName - decorated name of the entity this instance is linked to
     */
    public Instance(String name, String decoratedName) {
        this.name = name;
        this.decoratedName = decoratedName;
    }

    /**
     * @return Entities Human Readable Instance Name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the decorated name
     */
    public String getDecoratedName() {
        return decoratedName;
    }
    
    @Override
    public int compareTo(Instance o) {
        // Orders by name and decorated name, joined by ':'. equals and hashCode use the same
        // string, so ordering agrees with equality.
        return getInternalCombinedString().compareTo(o.getInternalCombinedString());
    }

    private String getInternalCombinedString() {
        // ':' is no identifier character, so two different pairs never give the same text.
        return getName() + ":" + getDecoratedName();
    }
    
    @Override
    public String toString() {
        return getName() + ":" + getDecoratedName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Instance) {
            Instance pobj = (Instance) obj;
            return getInternalCombinedString().equals(pobj.getInternalCombinedString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same combined string that equals compares, keeping the two consistent in hash
        // sets.
        return getInternalCombinedString().hashCode();
    }
}
