/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * The FIDO client's own CGException; the codes are those listed in CGError.
 */
package com.miterio.fidouaf.exception;

import com.miterio.exception.CGException;

public class CGFidoException extends CGException {
    public CGFidoException(int errorCode, String message) {
        super(errorCode, message);
    }
}
