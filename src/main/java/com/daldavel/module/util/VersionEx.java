package com.daldavel.module.util;

/**
 * A module version with a release status and revision, e.g. 2.5.4 or 2.5.4-beta.1.
 */
public class VersionEx extends Version {
    private final String status;
    private final int revision;

    public VersionEx(int major, int minor, int build, String status, int revision) {
        super(major, minor, build);
        this.status = status;
        this.revision = revision;
    }

    @Override
    public String toString() {
        // Without a status the revision is dropped: (2, 5, 4, null, 1) prints "2.5.4".
        if (status == null || status.isEmpty()) {
            return super.toString();
        }
        // For example, status "beta" with revision 1 gives "2.5.4-beta.1".
        return super.toString() + "-" + status + "." + revision;
    }
}
