/*
 * An empty NetworkException subtype declaring no constructors, fields or methods of its own.
 */
package com.velmeto.app.http;

public class ParseException extends NetworkException {
}
