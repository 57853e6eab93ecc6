/*
 * Holds the module's version string and build date as constants and prints both on separate lines
 * in toString.
 */
package com.daldavel.module.inapp;

public class BuildInfo {

	public static final	String	VERSION			= "2.17.4";
	public static final String     MAKING_DATE                    = "2021.02.11";
	
	public static final boolean     enableTestLebiTarget  = false;
	
	public String toString() {
		return "version : " + VERSION + "\nmaking date : " + MAKING_DATE;
	}
}
