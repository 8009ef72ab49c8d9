// Stand-in for the Mickey Criteria: a condition on column values, written as SQL or evaluated on a Row.
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import com.adventnet.persistence.Row;

public class Criteria
{
    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria left;
    private final Criteria right;
    private final String operator;

    public Criteria(Column column, Object value, int comparator)
    {
        // This stub accepts only EQUAL, GREATER_EQUAL, IN and CONTAINS and throws
        // IllegalArgumentException for anything else, while Mickey's Criteria also takes
        // comparators such as NOT_EQUAL and LIKE.
        if (comparator != QueryConstants.EQUAL && comparator != QueryConstants.GREATER_EQUAL
                && comparator != QueryConstants.IN && comparator != QueryConstants.CONTAINS)
        {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = null;
        this.right = null;
        this.operator = null;
    }

    private Criteria(Criteria left, String operator, Criteria right)
    {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria other)
    {
        return other == null ? this : new Criteria(this, "AND", other);
    }

    public Criteria and(Column column, Object value, int comparator)
    {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria other)
    {
        return other == null ? this : new Criteria(this, "OR", other);
    }

    public Criteria or(Column column, Object value, int comparator)
    {
        return or(new Criteria(column, value, comparator));
    }

    /** The condition as SQL, columns qualified by their table. */
    public String toSQL()
    {
        if (operator != null)
        {
            return "(" + left.toSQL() + " " + operator + " " + right.toSQL() + ")";
        }
        String col = column.getTableAlias() + "." + column.getColumnName();
        switch (comparator)
        {
            case QueryConstants.GREATER_EQUAL:
                return col + " >= " + literal(value);
            case QueryConstants.IN:
                List<String> items = new ArrayList<>();
                for (Object item : values())
                {
                    items.add(literal(item));
                }
                return items.isEmpty() ? "1 = 0" : col + " IN (" + String.join(", ", items) + ")";
            case QueryConstants.CONTAINS:
                return "CAST(" + col + " AS TEXT) LIKE " + literal("%" + value + "%");
            default:
                return value == null ? col + " IS NULL" : col + " = " + literal(value);
        }
    }

    /** Whether the row meets the condition; a column of another table is not checked. */
    public boolean matches(Row row)
    {
        if (operator != null)
        {
            return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        if (!column.getTableAlias().equalsIgnoreCase(row.getTableName()))
        {
            return true;
        }
        Object actual = row.get(column.getColumnName());
        switch (comparator)
        {
            case QueryConstants.GREATER_EQUAL:
                return actual != null && compare(actual, value) >= 0;
            case QueryConstants.IN:
                for (Object item : values())
                {
                    if (same(actual, item))
                    {
                        return true;
                    }
                }
                return false;
            case QueryConstants.CONTAINS:
                return actual != null && String.valueOf(actual).contains(String.valueOf(value));
            default:
                return same(actual, value);
        }
    }

    private List<Object> values()
    {
        List<Object> list = new ArrayList<>();
        if (value != null && value.getClass().isArray())
        {
            for (int i = 0; i < Array.getLength(value); i++)
            {
                list.add(Array.get(value, i));
            }
        }
        else if (value instanceof Iterable)
        {
            ((Iterable<?>) value).forEach(list::add);
        }
        else
        {
            list.add(value);
        }
        return list;
    }

    private static boolean same(Object a, Object b)
    {
        if (a == null || b == null)
        {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    private static int compare(Object a, Object b)
    {
        if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b))
        {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean isNumeric(Object o)
    {
        return o instanceof Number || String.valueOf(o).matches("-?\\d+(\\.\\d+)?");
    }

    /** A value as an SQL literal, quoted whatever its type: the database reads it as the column's type. */
    public static String literal(Object value)
    {
        return value == null ? "NULL" : "'" + value.toString().replace("'", "''") + "'";
    }

    public String toString()
    {
        return toSQL();
    }
}
