/*
 * Listeners are keyed by the exact runtime class of each request, and the single request slot is
 * the only link between steps. A success or fail listener calls setRequest with the next request;
 * once the listener returns, execute takes that slot and runs it. Typical use: register the
 * listeners, set the first request, then call execute once.
 */
package eu.welvador.sdk4game.impl.requests.base;

import eu.welvador.sdk4game.impl.WebViewState;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs a chain of requests, one at a time, off the main thread. After each request the listener
 * registered for its class gets the response or the failure, and the request it sets, if any,
 * runs next. A failure whose request class has no fail listener goes to the default one.
 */
public class RequestSequenceExecutor {

    public interface OnSuccessListener<T> {
        void onSuccess(RequestSequenceExecutor executor, T response);
    }

    public interface OnFailListener {
        void onFailure(RequestSequenceExecutor executor, Exception exception, EnumSet<WebViewState> stateContext);
    }

    /**
     * Keyed by class, not by instance, so one listener serves every request of that class in the
     * chain.
     */
    private final Map<Class<?>, OnSuccessListener<?>> successListeners = new HashMap<Class<?>, OnSuccessListener<?>>();
    private final Map<Class<?>, OnFailListener> failListeners = new HashMap<Class<?>, OnFailListener>();
    private OnFailListener defaultOnFailListener;
    /**
     * Single slot for the next request; setRequest overwrites it, so only the last request set
     * before execute runs.
     */
    private ApiRequest<?> request;

    public void setRequest(ApiRequest<?> request) {
        this.request = request;
    }

    /**
     * Replaces any listener registered earlier for the same request class.
     */
    public <T> void setOnSuccessListener(Class<? extends ApiRequest<T>> requestClass, OnSuccessListener<T> listener) {
        successListeners.put(requestClass, listener);
    }

    public void setOnFailListener(Class<? extends ApiRequest<?>> requestClass, OnFailListener listener) {
        failListeners.put(requestClass, listener);
    }

    public void setDefaultOnFailListener(OnFailListener listener) {
        defaultOnFailListener = listener;
    }

    /**
     * Runs the request set last; the chain ends when a listener sets none.
     */
    public void execute() {
        ApiRequest<?> next = request;
        // Emptied before running so that a listener's setRequest during this step fills it afresh;
        // if none does, the next execute finds null and stops.
        request = null;
        if (next != null) {
            run(next);
        }
    }

    private <T> void run(final ApiRequest<T> current) {
        new RequestTask<T>(new RequestResultListener<T>() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(T result) {
                // The lookup uses getClass(), so a listener registered for a superclass never
                // matches a subclass request; with no listener the result is dropped.
                OnSuccessListener<T> listener = (OnSuccessListener<T>) successListeners.get(current.getClass());
                if (listener != null) {
                    listener.onSuccess(RequestSequenceExecutor.this, result);
                }
                // E.g. a success listener for request A that calls setRequest(b) makes b run from
                // here.
                execute();
            }

            @Override
            public void onFailure(Exception exception, EnumSet<WebViewState> impliedWebViewState) {
                OnFailListener listener = failListeners.get(current.getClass());
                if (listener == null) {
                    // A class-specific fail listener wins over the default one; with neither set,
                    // the failure is dropped.
                    listener = defaultOnFailListener;
                }
                if (listener != null) {
                    listener.onFailure(RequestSequenceExecutor.this, exception, impliedWebViewState);
                }
                // A failure does not end the chain by itself: a fail listener can set a retry or a
                // fallback request, and it runs here.
                execute();
            }
        }).execute(current);
    }
}
