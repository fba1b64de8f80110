/*
 * Fills ApiRequest's buildRequest hook with a GET on the URL it is given; the request carries no
 * body.
 */
package eu.welvador.sdk4game.impl.requests.base;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;

public abstract class GetApiRequest<T> extends ApiRequest<T> {

    protected GetApiRequest(Context context, Class<T> responseResultType) {
        super(context, responseResultType);
    }

    /**
     * Any exception from the factory propagates to the caller unchanged.
     */
    @Override
    protected HttpRequest buildRequest(HttpRequestFactory requestFactory, GenericUrl url) throws Exception {
        return requestFactory.buildGetRequest(url);
    }
}
