package com.velmeto.app.http;

/**
 * Unchecked base of the network errors; status is the HTTP status when there is one.
 */
public class NetworkException extends RuntimeException {

    private Integer status;

    public NetworkException() {}

    public NetworkException(String detail) {
        super(detail);
    }

    public NetworkException(Integer status, String detail) {
        super(detail);
        this.status = status;
    }
}
