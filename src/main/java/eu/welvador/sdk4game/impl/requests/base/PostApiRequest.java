/*
 * Fills ApiRequest's buildRequest hook with a POST on the given URL, taking the body from
 * getContent, which each subclass implements.
 */
package eu.welvador.sdk4game.impl.requests.base;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;

public abstract class PostApiRequest<T> extends ApiRequest<T> {

    protected PostApiRequest(Context context, Class<T> responseResultType) {
        super(context, responseResultType);
    }

    /**
     * The request body, or null for none.
     */
    protected abstract HttpContent getContent();

    @Override
    protected HttpRequest buildRequest(HttpRequestFactory requestFactory, GenericUrl url) throws Exception {
        // getContent runs again on every build, so each request gets a body built at that moment
        // rather than a shared one.
        return requestFactory.buildPostRequest(url, getContent());
    }
}
