/*
 * Immutable pair given to the sign-in listener: the sign-in code as JSON text and its signature,
 * which the web test checks against standIn.sign of that JSON.
 */
package eu.welvador.sdk4game;

public final class SignInResult {
    private final String signInCodeJson;
    private final String signature;

    public SignInResult(String signInCodeJson, String signature) {
        this.signInCodeJson = signInCodeJson;
        this.signature = signature;
    }

    public String getSignInCodeJson() {
        return signInCodeJson;
    }

    public String getSignature() {
        return signature;
    }
}
