/*
 * Holds a fixed three-part version number and formats it, e.g. as "version : 2.9.8".
 */
package com.daldavel.module.activeuser;

public class BuildInfo {

	public static final int VERSION_MAJOR = 2;
	public static final int VERSION_MINOR = 9;
	public static final int VERSION_BUILD = 8;
	
	
	public String toString() {
		return "version : " + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_BUILD;
	}
}
