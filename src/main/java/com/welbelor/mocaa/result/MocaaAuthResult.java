/*
 * An immutable result built only through the static factories; the error object is a String
 * message or null.
 */
package com.welbelor.mocaa.result;

/**
 * Result of a provider sign-in, sign-out or disconnect. Code 1 is success.
 */
public class MocaaAuthResult {
    private final int authResultCode;
    private final Object errorObject;

    private MocaaAuthResult(int authResultCode, Object errorObject) {
        this.authResultCode = authResultCode;
        this.errorObject = errorObject;
    }

    public static MocaaAuthResult resultFromSuccess() {
        return new MocaaAuthResult(1, null);
    }

    /**
     * An error without a message, so the description shows only the code.
     */
    public static MocaaAuthResult resultFromErrorCode(int code) {
        return new MocaaAuthResult(code, null);
    }

    public static MocaaAuthResult resultFromError(int code, String message) {
        return new MocaaAuthResult(code, message);
    }

    public int getAuthResultCode() {
        return authResultCode;
    }

    public Object getErrorObject() {
        return errorObject;
    }

    public String toResultDescription() {
        // Gives "ResultCode:1" on success; for an error it appends a newline, "<Error>", a newline
        // and the message, e.g. "ResultCode:100202\n<Error>\ncancelled".
        StringBuilder sb = new StringBuilder(String.format("ResultCode:%d", authResultCode));
        if (errorObject != null) {
            sb.append("\n<Error>\n").append(errorObject.toString());
        }
        return sb.toString();
    }
}
