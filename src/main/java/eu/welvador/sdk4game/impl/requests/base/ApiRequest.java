/*
 * Base for API calls whose JSON response is parsed into a class given at construction. A subclass
 * supplies the URL and builds the request for its HTTP method. execute() fills the headers through
 * setupHeaders, adds query parameters through setupUrlParameters, and passes both to buildRequest.
 * It then sets the JSON parser, logs the URL, sends the request and parses the response. The
 * transport and JSON factory are static, so every request shares them.
 */
package eu.welvador.sdk4game.impl.requests.base;

import android.content.Context;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import eu.welvador.sdk4game.impl.Consts;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ApiRequest<T> {

    /**
     * Shared by all instances; each execute() call creates a new request factory from it.
     */
    private static final HttpTransport DefaultHttpTransport = new NetHttpTransport();
    private static final JsonFactory DefaultJsonFactory = new JacksonFactory();

    protected final String baseUrl;
    private final Class<T> responseResultType;

    /**
     * baseUrl is read once here from the context, and subclasses build their URLs from it.
     */
    protected ApiRequest(Context context, Class<T> responseResultType) {
        this.responseResultType = responseResultType;
        baseUrl = ApiProperties.getBaseUrl(context);
    }

    /**
     * Returning null means setupHeaders adds no Authorization header; subclasses that return a
     * token get "Bearer <token>".
     */
    public String getAccessToken() {
        return null;
    }

    protected abstract String getUrl();

    /**
     * Headers set on the returned request are replaced, because execute() calls setHeaders
     * afterwards.
     */
    protected abstract HttpRequest buildRequest(HttpRequestFactory requestFactory, GenericUrl url) throws Exception;

    /**
     * Exceptions from building, sending or parsing propagate to the caller; RequestTask catches
     * them.
     */
    public T execute() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        setupHeaders(headers);

        GenericUrl url = new GenericUrl(getUrl());
        setupUrlParameters(url);

        HttpRequest request = buildRequest(DefaultHttpTransport.createRequestFactory(), url)
                .setHeaders(headers)
                .setParser(DefaultJsonFactory.createJsonObjectParser())
                .setCurlLoggingEnabled(true).setLoggingEnabled(true);

        // Logging
        {
            Logger logger = Logger.getLogger(HttpTransport.class.getName());
            // INFO leaves out the transport's request dumps, which carry the bearer token and the full URL
            logger.setLevel(Level.INFO);

            // Headers and query parameters may carry access tokens, so they are left out
            GenericUrl loggedUrl = request.getUrl().clone();
            // The clone is cleared, not the request's own URL, so the query parameters are still
            // sent.
            loggedUrl.clear();
            Log.d("Making request: ", loggedUrl.build());
        }

        HttpResponse httpResponse = request.execute();
        return httpResponse.parseAs(responseResultType);
    }

    /**
     * Overrides call this first and may then replace the Authorization header; the user agent set
     * here stays.
     */
    protected void setupHeaders(HttpHeaders headers) {
        String accessToken = getAccessToken();
        if (accessToken != null) {
            headers.setAuthorization("Bearer " + accessToken);
        }

        headers.setUserAgent(Consts.API_USER_AGENT_SUFFIX);
    }

    /**
     * Adds nothing by default; overriding subclasses call super before adding their own
     * parameters.
     */
    protected void setupUrlParameters(GenericUrl url) {

    }

}
