/*
 * Holds the module manager's version parts, joined into one string through VersionEx, two Version
 * values both set to 1.0.0, and its log tag.
 */
package com.daldavel.module.manager;

import com.daldavel.module.util.Version;
import com.daldavel.module.util.VersionEx;

public interface Constants {
	int VERSION_MAJOR = 2;
	int VERSION_MINOR = 5;
	int VERSION_BUILD = 4;
	String STATUS = null;
	int REVISION = 0;
	
	/**
	 * Built once at interface initialization; STATUS is passed as null and REVISION as 0.
	 */
	public static final String Version = new VersionEx(VERSION_MAJOR, 
													   VERSION_MINOR,
													   VERSION_BUILD,
													   STATUS,
													   REVISION)
	.toString();
	Version supportedActiveUserVersion = new Version(1, 0, 0);
	Version supportedNewsBanner2Version = new Version(1, 0, 0);
	String TAG = "ModuleManager";
}
