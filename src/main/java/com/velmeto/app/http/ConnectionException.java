/*
 * An empty NetworkException subtype with no constructors or fields of its own.
 */
package com.velmeto.app.http;

public class ConnectionException extends NetworkException {
}
