// Stand-in for the Mickey failover configuration of this node.
package com.adventnet.persistence.fos;

public record FOSConfig(String ipaddr)
{
}
