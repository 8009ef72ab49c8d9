// Stand-in for the JRE migration check of the FWA edition: the same check as OpManager's.
package com.me.opmanager.migration;

public class FWAJREPreCheckImpl extends OPMJREPreCheckImpl
{
}
