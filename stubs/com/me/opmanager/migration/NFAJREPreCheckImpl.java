// Stand-in for the JRE migration check of the NFA edition: the same check as OpManager's.
package com.me.opmanager.migration;

public class NFAJREPreCheckImpl extends OPMJREPreCheckImpl
{
}
