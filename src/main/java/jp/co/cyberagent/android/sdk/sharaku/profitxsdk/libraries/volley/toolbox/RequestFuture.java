/*
 * Turns a Volley request's callbacks into a blocking Future by serving as both its success and
 * error listener. Both callbacks store their value under the object's monitor and call notifyAll.
 * Both get overloads go through awaitResult, which waits on that monitor and then reports the
 * stored error, the result or a timeout.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.toolbox;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.Request;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.Response;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.VolleyError;

public class RequestFuture<T> implements Future<T>, Response.ErrorListener, Response.Listener<T> {
    /**
     * Request used by cancel and isCancelled; while it is null, neither of them reports
     * cancellation.
     */
    private Request<?> request;

    /**
     * True once a response has been delivered.
     */
    private boolean done = false;
    private T result;
    private VolleyError error;

    private RequestFuture() {
    }

    /**
     * A stored error wins over a result and is checked both before and after waiting. A null
     * timeout waits with no limit and a positive one waits up to that many milliseconds. Zero or
     * less does not wait at all, so an unfinished future then throws TimeoutException at once.
     */
    private synchronized T awaitResult(Long timeoutMs) throws InterruptedException, ExecutionException, TimeoutException {
        if (error != null) {
            throw new ExecutionException(error);
        }

        if(done) {
            return this.result;
        }

        // result hasn't been set yet
        if (timeoutMs == null) {
            wait(0);
        } else if (timeoutMs > 0) {
            wait(timeoutMs);
        }

        if (error != null) {
            throw new ExecutionException(error);
        }

        if(!done) {
            throw new TimeoutException();
        }

        return this.result;
    }

    @Override
    public final synchronized void onResponse(T response) {
        done = true;
        this.result = response;
        notifyAll();
    }

    @Override
    public final synchronized void onErrorResponse(VolleyError error) {
        // An error does not set done; isDone and awaitResult detect it through error being
        // non-null.
        this.error = error;
        notifyAll();
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (request == null) {
            return false;
        }

        if (!isDone()) {
            request.mCanceled = true;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            return awaitResult(null);
        } catch (TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Example: get(2, TimeUnit.SECONDS) waits up to 2000 ms.
        return awaitResult(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    @Override
    public boolean isCancelled() {
        if (request == null) {
            return false;
        }
        return request.isCanceled();
    }

    @Override
    public synchronized boolean isDone() {
        return done || error != null || isCancelled();
    }
}
