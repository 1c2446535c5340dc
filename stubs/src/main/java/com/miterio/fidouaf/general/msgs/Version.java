/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF Version.
 */
package com.miterio.fidouaf.general.msgs;

public class Version {
    public Short major;
    public Short minor;

    public Version(short major, short minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
