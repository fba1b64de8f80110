/*
 * Runs an ApiRequest through AsyncTask and reports the outcome to a listener in onPostExecute.
 * doInBackground executes only the first request passed and keeps any exception in a field for
 * onPostExecute to read.
 */
package eu.welvador.sdk4game.impl.requests.base;

import android.os.AsyncTask;

import eu.welvador.sdk4game.impl.WebViewState;

import java.util.EnumSet;

public class RequestTask<T> extends AsyncTask<ApiRequest<T>, Void, T> {

    private final RequestResultListener<T> resultListener;

    public RequestTask(RequestResultListener<T> resultListener) {
        this.resultListener = resultListener;
    }

    private Exception exception;

    @Override
    protected final T doInBackground(ApiRequest<T>... requests) {
        try {
            return requests[0].execute();
        } catch (Exception exception) {
            this.exception = exception;
            return null;
        }
    }

    @Override
    protected void onPostExecute(T response) {
        super.onPostExecute(response);

        // A null result counts as failure. If execute() returned null without throwing, onFailure
        // receives a null exception, and this task always passes an empty state set.
        if (response != null) {
            resultListener.onSuccess(response);
        } else {
            resultListener.onFailure(exception, EnumSet.noneOf(WebViewState.class));
        }
    }

}
