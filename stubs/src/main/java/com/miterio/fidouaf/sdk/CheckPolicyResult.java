/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 */
package com.miterio.fidouaf.sdk;

public class CheckPolicyResult {
    public int errorCode;
    public String uafType;
    public String componentName;
}
