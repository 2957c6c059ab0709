/*
 * Exception for a request whose application cannot be matched; DownloadServlet catches it ahead of
 * other ApplicationException cases and sends the client to a separate no-application page.
 */
package com.wellato.download.core;

public class ApplicationNotFoundException extends ApplicationException {
    public ApplicationNotFoundException() {
	super();
    }

    public ApplicationNotFoundException(String message) {
	super(message);
    }

    /**
     * Sets errorCode, a field inherited from ApplicationException, after the no-argument super
     * call.
     */
    public ApplicationNotFoundException(int errorCode) {
	super();
	this.errorCode = errorCode;
    }

    public ApplicationNotFoundException(int errorCode,String message) {
	super(message);
	this.errorCode = errorCode;
    }

    public ApplicationNotFoundException(Throwable cause) {
	super(cause);
    }

    public ApplicationNotFoundException(String message, Throwable cause) {
	super(message, cause);
    }

}
