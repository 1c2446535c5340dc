/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF OperationHeader.
 */
package com.miterio.fidouaf.client.msgs;

import com.miterio.fidouaf.general.msgs.Extension;
import com.miterio.fidouaf.general.msgs.Version;

import java.util.List;

public class OperationHeader {
    public Version upv;
    public Operation op;
    public String appID;
    public String serverData;
    public List<Extension> exts;
}
