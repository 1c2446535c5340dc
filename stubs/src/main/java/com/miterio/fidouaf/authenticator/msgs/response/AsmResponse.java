/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * ASM response: a UAF status code, the response data and the extensions.
 */
package com.miterio.fidouaf.authenticator.msgs.response;

import com.miterio.fidouaf.general.msgs.Extension;

import java.util.List;

public class AsmResponse<T> {
    public short statusCode;
    public T responseData;
    public List<Extension> exts;
}
