/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * The part every UAF request shares.
 */
package com.miterio.fidouaf.client.msgs.uafrequest;

import com.miterio.fidouaf.client.msgs.OperationHeader;

public class BaseUafRequest {
    public OperationHeader header;
}
