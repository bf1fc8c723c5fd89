// Stand-in for Google Play services' Task: here always a finished one, holding a result or an exception.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        // Casts here, so a mismatched exception throws ClassCastException; Play services wraps it
        // in RuntimeExecutionException.
        if (exception != null) throw exceptionType.cast(exception);
        return result;
    }
}
