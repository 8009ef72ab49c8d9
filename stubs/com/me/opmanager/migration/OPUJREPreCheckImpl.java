// Stand-in for the JRE migration check of the OPU edition: the same check as OpManager's.
package com.me.opmanager.migration;

public class OPUJREPreCheckImpl extends OPMJREPreCheckImpl
{
}
