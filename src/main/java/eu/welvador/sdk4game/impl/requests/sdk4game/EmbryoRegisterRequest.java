package eu.welvador.sdk4game.impl.requests.sdk4game;

import android.content.Context;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpContent;
import com.google.api.client.util.Key;

import eu.welvador.sdk4game.impl.requests.base.PostApiRequest;

import java.nio.charset.Charset;

/**
 * Registers a device identity by posting a JSON body to baseUrl/users with a custom media type. No
 * Authorization header is sent, because getAccessToken is not overridden. Unlike the other
 * responses, userId is parsed as a long.
 */
public final class EmbryoRegisterRequest extends PostApiRequest<EmbryoRegisterRequest.Response> {

    public static class Response {
        @Key
        private long userId;

        public long getUserId() {
            return userId;
        }
    }

    private final String identifierForVendor;

    @Override
    protected String getUrl() {
        return baseUrl + "/users";
    }

    public EmbryoRegisterRequest(Context context, String identifierForVendor) {
        super(context, EmbryoRegisterRequest.Response.class);

        this.identifierForVendor = identifierForVendor;
    }

    @Override
    protected HttpContent getContent() {
        // The identifier is concatenated into the JSON text as-is; "abc" gives
        // {"identity":"embryo:android-abc"}.
        String bodyContent = "{\"identity\":\"embryo:android-" + identifierForVendor + "\"}";
        // The body is encoded as UTF-8 bytes, while the media type string names no charset.
        return new ByteArrayContent("application/vnd+identified-user.json", bodyContent.getBytes(Charset.forName("UTF8")));
    }

}
