/*
 * Each constructor fills one field and leaves the other null. isError checks only error, so a null
 * result built with the first constructor still counts as success.
 */
package eu.alnerio.android.os;

/**
 * Outcome of a task: either its result or the exception that ended it.
 */
public class AsyncTaskResult<T> {

    private T result;
    private Exception error;

    public AsyncTaskResult(T result) {
        this.result = result;
    }

    public AsyncTaskResult(Exception error) {
        this.error = error;
    }

    public boolean isError() {
        return error != null;
    }

    public Exception getError() {
        return error;
    }

    public T getResult() {
        return result;
    }
}
