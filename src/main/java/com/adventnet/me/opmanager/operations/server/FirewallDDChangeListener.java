/*
 * Declares an empty public class without any fields or methods.
 */
package com.adventnet.me.opmanager.operations.server;

public class FirewallDDChangeListener {}
