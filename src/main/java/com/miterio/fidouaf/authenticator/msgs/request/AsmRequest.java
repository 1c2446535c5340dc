/*
 * Holds one request envelope as public fields: the request type, version, target authenticator
 * index and extensions, plus arguments of the type parameter T, with a toString that lists each of
 * them.
 */
package com.miterio.fidouaf.authenticator.msgs.request;

import com.miterio.fidouaf.authenticator.msgs.Request;
import com.miterio.fidouaf.general.msgs.Extension;
import com.miterio.fidouaf.general.msgs.Version;

import java.util.List;

public class AsmRequest<T> {

    public Request requestType;

    public Version asmVersion;

    public Short authenticatorIndex;

    public T args;

    public List<Extension> exts;

    @Override
    public String toString() {
        return "AsmRequest{" +
                "requestType=" + requestType +
                ", asmVersion=" + asmVersion +
                ", authenticatorIndex=" + authenticatorIndex +
                ", args=" + args +
                ", exts=" + exts +
                '}';
    }
}
