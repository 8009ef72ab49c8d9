// Stand-in for the JRE migration check of the NCM edition: the same check as OpManager's.
package com.me.opmanager.migration;

public class NCMJREPreCheckImpl extends OPMJREPreCheckImpl
{
}
