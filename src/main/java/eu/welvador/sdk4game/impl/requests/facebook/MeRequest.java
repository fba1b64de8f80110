/*
 * Fetches the Facebook Graph "me" endpoint through GetApiRequest and parses id and email. The
 * Facebook token travels as an access_token query parameter, not as an Authorization header,
 * because getAccessToken is not overridden.
 */
package eu.welvador.sdk4game.impl.requests.facebook;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;

import eu.welvador.sdk4game.impl.requests.base.GetApiRequest;
import eu.welvador.sdk4game.impl.socialnetworks.FacebookAccessToken;

public final class MeRequest extends GetApiRequest<MeRequest.Response> {

    public static class Response {
        @Key
        private String id;

        @Key
        private String email;

        public String getId() {
            return id;
        }

        public String getEmail() {
            return email;
        }
    }

    private final FacebookAccessToken accessToken;

    public MeRequest(Context context, FacebookAccessToken accessToken) {
        super(context, Response.class);
        this.accessToken = accessToken;
    }

    @Override
    protected String getUrl() {
        return "https://graph.facebook.com/me";
    }

    @Override
    protected void setupUrlParameters(GenericUrl url) {
        super.setupUrlParameters(url);
        // Query parameters are cleared from the logged URL in ApiRequest.execute, so this token
        // does not appear in the debug log.
        url.set("access_token", accessToken.getToken());
    }

}
