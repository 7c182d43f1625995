/*
 * Callback with one method that receives a single value of type T.
 */
package com.velmeto.app.async.function;

public interface Function<T> {

    void perform(T value);

}
