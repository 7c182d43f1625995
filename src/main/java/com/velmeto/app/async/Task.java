/*
 * Base for background jobs: execute submits the Runnable that the subclass builds from the
 * argument to a shared pool, and the onSuccess, onError and onPending setters store callbacks for
 * that Runnable, each returning getMe() so calls chain on the subclass type.
 */
package com.velmeto.app.async;

import android.app.Activity;

import com.velmeto.app.async.function.Function;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Task<Argument, ReturnType, Me> {
    /**
     * Static, so all tasks share these ten threads; further jobs wait in the pool's queue.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(10);
    protected Function<Void> errorFunction;
    protected Function<ReturnType> successFunction;
    protected Function<Void> pendingFunction;
    protected Activity activity;

    public void execute(Argument argument) {
        executorService.submit(taskToExecute(argument));
    }

    protected abstract Me getMe();

    protected abstract Runnable taskToExecute(Argument argument);

    public Task(Activity activity) {
        this.activity = activity;
    }

    public Me onSuccess(Function<ReturnType> function) {
        this.successFunction = function;
        return getMe();
    }

    public Me onError(Function<Void> function) {
        this.errorFunction = function;
        return getMe();
    }

    public Me onPending(Function<Void> function) {
        this.pendingFunction = function;
        return getMe();
    }
}
