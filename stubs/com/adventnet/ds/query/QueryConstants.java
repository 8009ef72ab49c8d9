// Stand-in for the Mickey QueryConstants: the comparators the code uses.
package com.adventnet.ds.query;

public interface QueryConstants
{
    int EQUAL = 0;
    int GREATER_EQUAL = 4;
    int IN = 8;
    int CONTAINS = 12;
}
