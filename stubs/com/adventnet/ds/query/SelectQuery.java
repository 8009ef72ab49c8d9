// Stand-in for the Mickey SelectQuery.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery
{
    void addSelectColumn(Column column);

    void addSortColumn(SortColumn sortColumn);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    List<String> getTableNames();

    /** The query as SQL, every column of each selected table named "table__column". */
    String toSQL(java.util.Map<String, List<String>> columnsOfTable);
}
