/*
 * Holds fixed major, minor and build numbers and joins them into a dotted string, so toString
 * gives "version : 2.14.0".
 */
package com.daldavel.module.mercury;

public class BuildInfo {
	public static final int VERSION_MAJOR = 2;
	public static final int VERSION_MINOR = 14;
	public static final int VERSION_BUILD = 0;
	
	public BuildInfo() {
		super();
	}
	
	@Override
	public String toString() {
		return "version : " + BuildInfo.VERSION_MAJOR + "." + BuildInfo.VERSION_MINOR + "." + BuildInfo.VERSION_BUILD;
	}
}
