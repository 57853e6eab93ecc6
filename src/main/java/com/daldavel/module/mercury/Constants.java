/*
 * Holds the Mercury module's version parts, joined into one string through VersionEx when the
 * interface loads, plus its log tag and a permission list.
 */
package com.daldavel.module.mercury;

import com.daldavel.module.util.VersionEx;

public interface Constants {
	int VERSION_MAJOR = 2;
	int VERSION_MINOR = 12;
	int VERSION_BUILD = 0;
	String VERSION_STATUS = null;
	int REVISION = 0;
	
	public static final String Version = new VersionEx(VERSION_MAJOR, 
													   VERSION_MINOR,
													   VERSION_BUILD,
													   VERSION_STATUS,
													   REVISION)
	.toString();
	String TAG = "Mercury";
	
	/**
	 * A single entry: the Android permission for network access.
	 */
	String[] PERMISSION = {"android.permission.INTERNET"};
}
