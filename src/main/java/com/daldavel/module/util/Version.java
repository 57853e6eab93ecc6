/*
 * Holds the three parts of a version number and prints them joined by dots; for example, (2, 5, 4)
 * prints "2.5.4".
 */
package com.daldavel.module.util;

/**
 * A module version, major.minor.build.
 */
public class Version {
    protected final int major;
    protected final int minor;
    protected final int build;

    public Version(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + build;
    }
}
