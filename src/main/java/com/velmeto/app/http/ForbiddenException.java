/*
 * A NetworkException subtype whose constructors hand an optional detail text and status code on to
 * NetworkException's constructors.
 */
package com.velmeto.app.http;

public class ForbiddenException extends NetworkException {

    public ForbiddenException() {}
    public ForbiddenException(String detail) {
        super(detail);
    }
    public ForbiddenException(Integer status, String detail) {
        super(status, detail);
    }
}
