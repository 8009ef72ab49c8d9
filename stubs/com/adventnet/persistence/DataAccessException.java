// Stand-in for the Mickey DataAccessException.
package com.adventnet.persistence;

public class DataAccessException extends Exception
{
    public DataAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
