// Stand-in for the Mickey transaction manager: keeps the transaction timeout the code sets.
package com.zoho.cp;

public class TxMgr
{
    private int transactionTimeout = 300;

    public void setTransactionTimeout(int seconds)
    {
        transactionTimeout = seconds;
    }
}
