/*
 * Checks that MockService.getMockJsonResponse returns, for each sign-in request's response class,
 * an instance whose getters give fixed, non-empty values. Code run against MockService therefore
 * sees filled responses of every type.
 */
package eu.welvador.sdk4game.impl.testing;

import static org.junit.Assert.assertEquals;

import eu.welvador.sdk4game.impl.requests.sdk4game.CreateAccountIdRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.EmbryoAuthRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.EmbryoRegisterRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.GetAccountIdRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.GetSignInCodeRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.RenewTokenRequest;

import org.junit.Test;

public class MockServiceTest {

    @Test
    public void eachResponseTypeComesBackFilled() {
        assertEquals("10", MockService.getMockJsonResponse(CreateAccountIdRequest.Response.class).getAccountId());

        EmbryoAuthRequest.Response auth = MockService.getMockJsonResponse(EmbryoAuthRequest.Response.class);
        assertEquals("10", auth.getUserId());
        assertEquals("token", auth.getAccessToken());
        assertEquals(100000000L, auth.getExpiresAt());

        // This response gives its user id as a long, while the other responses give it as a
        // string.
        assertEquals(10L, MockService.getMockJsonResponse(EmbryoRegisterRequest.Response.class).getUserId());

        GetAccountIdRequest.Response accounts = MockService.getMockJsonResponse(GetAccountIdRequest.Response.class);
        assertEquals(1, accounts.getAccounts().size());
        assertEquals("10", accounts.getAccounts().get(0).getAccountId());
        assertEquals("100", accounts.getAccounts().get(0).getAppId());

        GetSignInCodeRequest.Response code = MockService.getMockJsonResponse(GetSignInCodeRequest.Response.class);
        // The sign-in code is itself a JSON text carrying an account id, not a bare token.
        assertEquals("{\"accountId\": \"10\", \"signInCode\": \"signInCode\"}", code.getSignInCode());
        assertEquals("signature", code.getSignature());

        RenewTokenRequest.Response renew = MockService.getMockJsonResponse(RenewTokenRequest.Response.class);
        assertEquals("10", renew.getUserId());
        assertEquals("token", renew.getAccessToken());
        assertEquals(100000000L, renew.getExpiresAt());
    }
}
