// Stand-in for the OpManager JRE migration check of an edition.
package com.me.opmanager.migration;

public interface JREPreChecker
{
    boolean isJREPreCheckAllowed();
}
