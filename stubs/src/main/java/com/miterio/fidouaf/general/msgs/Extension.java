/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF Extension.
 */
package com.miterio.fidouaf.general.msgs;

public class Extension {
    public String id;
    public String data;
    public boolean fail_if_unknown;
}
