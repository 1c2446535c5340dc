/*
 * Stand-in for the FIDO SDK's exception (the maker's SDK is not served; written from its callers).
 * The error codes are those listed in CGError.
 */
package com.miterio.exception;

public class CGException extends Exception {
    private final int errorCode;

    public CGException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "CGException{errorCode=" + errorCode + ", message=" + getMessage() + "}";
    }
}
