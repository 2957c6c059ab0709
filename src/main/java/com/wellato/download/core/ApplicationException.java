package com.wellato.download.core;

/**
 * The checked exception of the download application. errorCode holds one of the ErrorCode
 * values, or 0 when none was given.
 */
public class ApplicationException extends Exception {

    private static final long serialVersionUID = 1L;
    protected int errorCode;

    public ApplicationException() {
	super();
    }

    public ApplicationException(String message) {
	super(message);
    }

    public ApplicationException(int errorCode, String message) {
	super(message);
	this.errorCode = errorCode;
    }

    public ApplicationException(int errorCode, String message, Throwable cause) {
	super(message, cause);
	this.errorCode = errorCode;
    }

    public ApplicationException(Throwable cause) {
	super(cause);
    }

    public ApplicationException(String message, Throwable cause) {
	super(message, cause);
    }

    public int getErrorCode() {
	return errorCode;
    }

}
