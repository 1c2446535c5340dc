/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * uafMessage is {"uafProtocolMessage": message} on a result with a message, "" without one, and
 * null when the operation never started; message is the bare UAF message.
 */
package com.miterio.fidouaf.sdk;

public class UafOperationResult {
    public int errorCode;
    public String uafType;
    public String uafMessage;
    public String componentName;
    public String message;
}
