package eu.welvador.sdk4game.impl.requests.sdk4game;

import android.content.Context;

import com.google.api.client.http.HttpContent;
import com.google.api.client.util.Key;

import eu.welvador.sdk4game.impl.requests.base.PostApiRequest;

/**
 * Requests a sign-in code and its signature for one user and app by posting to a path built from
 * both ids. The request is authorized with a bearer token and sends no body content.
 */
public final class GetSignInCodeRequest extends PostApiRequest<GetSignInCodeRequest.Response> {

  public static class Response {
    @Key private String signInCode;
    @Key private String signature;

    public String getSignInCode() {
      return signInCode;
    }

    public String getSignature() {
      return signature;
    }
  }

  private final String accessToken;

  private final String userId;
  private final String appId;

  @Override
  public String getAccessToken() {
    return accessToken;
  }

  @Override
  protected String getUrl() {
    return baseUrl + "/users/" + userId + "/apps/" + appId + "/sign-in-codes";
  }

  @Override
  protected HttpContent getContent() {
    // Returning null supplies no body; the user and app are identified only by the path.
    return null;
  }

  /**
   * The argument order here is token, user, app, while the account requests take app, user, token.
   * All three are Strings, so swapped arguments still compile.
   */
  public GetSignInCodeRequest(Context context, String accessToken, String userId, String appId) {
    super(context, Response.class);
    this.accessToken = accessToken;
    this.userId = userId;
    this.appId = appId;
  }

}
