/*
 * Builds canned response objects for six request types without parsing any JSON.
 * getMockJsonResponse picks a builder by comparing the requested class, and each builder puts
 * JSON-name-to-value pairs into a map. fillJsonFields then writes those values into the object's
 * @Key-annotated fields by reflection. Any annotated field without an entry, or any entry left
 * over, raises a RuntimeException, so the canned maps must match the declared fields exactly. The
 * account-list response is built in two passes: the inner account first, then the list that holds
 * it.
 */
package eu.welvador.sdk4game.impl.testing;

import android.test.InstrumentationTestCase;
import android.text.TextUtils;

import com.google.api.client.util.Key;

import eu.welvador.sdk4game.impl.requests.sdk4game.CreateAccountIdRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.EmbryoAuthRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.EmbryoRegisterRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.GetAccountIdRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.GetSignInCodeRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.RenewTokenRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class MockService extends InstrumentationTestCase {

    /**
     * Matching is by exact Class identity, so a subclass of a response type falls through to the
     * exception. Each unchecked cast is sound because every branch returns an instance of the
     * class it tested.
     */
    public static<T> T getMockJsonResponse(Class<T> responseResultType) {
        if (responseResultType == CreateAccountIdRequest.Response.class) {
            return (T) getMockCreateAccountIdResponse();
        } else if (responseResultType == EmbryoAuthRequest.Response.class) {
            return (T) getMockEmbryoAuthResponse();
        } else if (responseResultType == EmbryoRegisterRequest.Response.class) {
            return (T) getMockEmbryoRegisterResponse();
        } else if (responseResultType == GetAccountIdRequest.Response.class) {
            return (T) getMockGetAccountIdResponse();
        } else if (responseResultType == GetSignInCodeRequest.Response.class) {
            return (T) getMockGetSignInCodeResponse();
        } else if (responseResultType == RenewTokenRequest.Response.class) {
            return (T) getMockRenewTokenResponse();
        } else {
            throw new RuntimeException("Unknown responseResultType: " + responseResultType);
        }
    }

    /**
     * Only fields declared on the object's own class are visited, not inherited ones. The map
     * passed in is consumed: on success it ends up empty.
     */
    private static void fillJsonFields(Object jsonObject, HashMap<String, Object> fieldsValues) {
        // The response classes keep their @Key fields private, so the declared fields are walked.
        for (Field field: jsonObject.getClass().getDeclaredFields()) {
            String jsonFieldName = null;
            Key key = field.getAnnotation(Key.class);
            if (key != null) {
                // "##default" means the JSON name is the Java field name
                if (!key.value().equals("##default")) {
                    jsonFieldName = key.value();
                } else {
                    jsonFieldName = field.getName();
                }
            }

            // Fields without @Key are skipped and need no map entry.
            if (jsonFieldName != null) {
                // If two fields resolve to the same JSON name, the second one fails here, because
                // the first one already removed the entry.
                if (!fieldsValues.containsKey(jsonFieldName)) {
                    throw new RuntimeException("Object " + jsonObject + " fieldValues not contains " + jsonFieldName);
                }

                // Without this, set() would throw IllegalAccessException on fields that are not
                // public. A value whose type does not fit the field makes set() throw
                // IllegalArgumentException, which is not caught here.
                field.setAccessible(true);
                try {
                    field.set(jsonObject, fieldsValues.get(jsonFieldName));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                // Removing each used entry is what lets the check below find surplus names.
                fieldsValues.remove(jsonFieldName);
            }
        }

        // For example, with {"accountId", "extra"} on a class that has only accountId, "accountId"
        // is removed and the message is "Unknown JSON fields: extra".
        if (!fieldsValues.isEmpty()) {
            throw new RuntimeException("Unknown JSON fields: " + TextUtils.join(",", fieldsValues.keySet()));
        }
    }

    private static CreateAccountIdRequest.Response getMockCreateAccountIdResponse() {
        CreateAccountIdRequest.Response object = new CreateAccountIdRequest.Response();
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("accountId", "10");
        fillJsonFields(object, fields);
        return object;
    }

    private static EmbryoAuthRequest.Response getMockEmbryoAuthResponse() {
        EmbryoAuthRequest.Response object = new EmbryoAuthRequest.Response();
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("userId", "10");
        fields.put("accessToken", "token");
        // The value is stored as given, with no conversion from text, so a boxed Long is used here
        // rather than a string.
        fields.put("expiresAt", 100000L);
        fillJsonFields(object, fields);
        return object;
    }

    private static EmbryoRegisterRequest.Response getMockEmbryoRegisterResponse() {
        EmbryoRegisterRequest.Response object = new EmbryoRegisterRequest.Response();
        HashMap<String, Object> fields = new HashMap<String, Object>();
        // Unlike the String userId in the auth and renew mocks, this one is a Long, matching what
        // this class's field is filled with.
        fields.put("userId", 10L);
        fillJsonFields(object, fields);
        return object;
    }

    private static GetAccountIdRequest.Response getMockGetAccountIdResponse() {
        GetAccountIdRequest.Account account = new GetAccountIdRequest.Account();

        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("accountId", "10");
        fields.put("appId", "100");
        // The inner account goes through the same strict check before it is wrapped. Any name
        // mismatch fails here, before the outer response is built.
        fillJsonFields(account, fields);

        GetAccountIdRequest.Response object = new GetAccountIdRequest.Response();
        ArrayList<GetAccountIdRequest.Account> accounts = new ArrayList<GetAccountIdRequest.Account>();
        accounts.add(account);
        fields = new HashMap<String, Object>();
        // The list itself is the field value. Its elements are already populated objects, not
        // maps.
        fields.put("accounts", accounts);
        fillJsonFields(object, fields);
        return object;
    }

    private static String getMockSignInCodeJson() {
        // This text reuses accountId "10", the same id the other mocks return.
        return "{\"accountId\": \"10\", \"signInCode\": \"signInCode\"}";
    }

    private static GetSignInCodeRequest.Response getMockGetSignInCodeResponse() {
        GetSignInCodeRequest.Response object = new GetSignInCodeRequest.Response();
        HashMap<String, Object> fields = new HashMap<String, Object>();
        // The sign-in code is itself JSON text.
        fields.put("signInCode", getMockSignInCodeJson());
        fields.put("signature", "signature");
        fillJsonFields(object, fields);
        return object;
    }

    private static RenewTokenRequest.Response getMockRenewTokenResponse() {
        RenewTokenRequest.Response object = new RenewTokenRequest.Response();
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("userId", "10");
        fields.put("accessToken", "token");
        fields.put("expiresAt", 100000L);
        fillJsonFields(object, fields);
        return object;
    }
}
