/*
 * Holds a version constant and formats it as "version : 3.6.5" in toString.
 */
package com.daldavel.module.push;

public class BuildInfo
{
	public static final String VERSION = "3.6.5";

	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("version : ");
		builder.append(VERSION);
		return builder.toString();
	}
}
