package com.adventnet.me.opmanager.tools.confchanges;

import java.util.Hashtable;

/**
 * A database migration named by className in an executeClass property set or DB_OPERATION; the other attributes
 * of its property are handed on.
 */
public interface DBMigrationIfc
{
    public void executeUpdate(Hashtable args);

    /**
     * Takes the same kind of attributes as executeUpdate, for the revert direction.
     */
    public void executeRevert(Hashtable args);
}
