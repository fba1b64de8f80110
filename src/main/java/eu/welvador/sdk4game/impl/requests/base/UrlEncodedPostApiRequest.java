/*
 * Builds the POST body as a form: on each build the subclass fills a map with parameters, which
 * UrlEncodedContent then encodes.
 */
package eu.welvador.sdk4game.impl.requests.base;

import android.content.Context;

import com.google.api.client.http.HttpContent;
import com.google.api.client.http.UrlEncodedContent;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts the form that setupUrlEncodedParameters fills.
 */
public abstract class UrlEncodedPostApiRequest<T> extends PostApiRequest<T> {

    protected UrlEncodedPostApiRequest(Context context, Class<T> responseResultType) {
        super(context, responseResultType);
    }

    protected abstract void setupUrlEncodedParameters(Map<String, Object> parameters);

    @Override
    protected HttpContent getContent() {
        // A fresh map per call, so parameters never carry over from an earlier build.
        Map<String, Object> parameters = new HashMap<String, Object>();
        setupUrlEncodedParameters(parameters);
        // UrlEncodedContent sends the map as application/x-www-form-urlencoded.
        return new UrlEncodedContent(parameters);
    }
}
