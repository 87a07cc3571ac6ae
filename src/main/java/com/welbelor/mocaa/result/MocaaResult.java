/*
 * Models a call outcome as an immutable code and error object, built by the static factories or
 * the shared Success instance; isSuccess tests for code 1, and toResultDescription formats both
 * values for logs.
 */
package com.welbelor.mocaa.result;

/**
 * Result of an SDK call. Code 1 is success; any other code is a failure, with an optional error
 * object (a message or an exception).
 */
public class MocaaResult {
    /**
     * Success is one shared instance, but resultFromErrorCode(1) builds a different object that is
     * also successful, so test with isSuccess rather than ==.
     */
    public static final MocaaResult Success = new MocaaResult(1, null);

    private final int resultCode;
    private final Object errorObject;

    /**
     * Protected, so subclasses can add fields while reusing the code and the error object.
     */
    protected MocaaResult(int resultCode, Object errorObject) {
        this.resultCode = resultCode;
        this.errorObject = errorObject;
    }

    public static MocaaResult resultFromErrorCode(int code) {
        return new MocaaResult(code, null);
    }

    public static MocaaResult resultFromError(int code, Object errorObject) {
        return new MocaaResult(code, errorObject);
    }

    /** An exception caught by the SDK is reported as 100103. */
    public static MocaaResult resultFromException(Exception e) {
        return new MocaaResult(100103, e);
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isSuccess() {
        return 1 == resultCode;
    }

    public Object getErrorObject() {
        return errorObject;
    }

    public String toResultDescription() {
        StringBuilder sb = new StringBuilder(String.format("ResultCode:%d", resultCode));
        if (errorObject != null) {
            sb.append("\n<Error>\n").append(errorObject.toString());
        }
        return sb.toString();
    }
}
