// Stand-in for the OpManager central-probe message: the data and operation type a message carries.
package com.me.opmanager.extranet.remote.communication.fw;

public class DataObject implements java.io.Serializable
{
    private Object objectData;
    private int operationType;

    public void setObjectData(Object objectData)
    {
        this.objectData = objectData;
    }

    public void setOperationType(int operationType)
    {
        this.operationType = operationType;
    }

    public String toString()
    {
        return "DataObject[operation " + operationType + ", " + objectData + "]";
    }
}
