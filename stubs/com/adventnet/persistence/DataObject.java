// Stand-in for the Mickey DataObject: rows of several tables, held in memory, with the changes made to them.
package com.adventnet.persistence;

import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Criteria;

public interface DataObject extends java.io.Serializable
{
    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    int size(String tableName) throws DataAccessException;

    boolean isEmpty();

    boolean containsTable(String tableName);

    List<String> getTableNames();

    /** The changes that make this data object into the other, matching rows by their primary key. */
    DataObject diff(DataObject other) throws DataAccessException;

    List<Row> getAddedRows();

    List<Row> getUpdatedRows();

    List<Row> getDeletedRows();

    void clearChanges();
}
