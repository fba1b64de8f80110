/*
 * Runs the network flows behind sign-in, token refresh and sign-out as RequestSequenceExecutor
 * chains. Each handler is registered per request class, stores results through
 * Sdk4GameInnerProperties, and either queues the next request with setRequest or ends the chain by
 * calling the caller's listener. Embryo authentication, built by embryoAuthBase, registers the
 * device after a 401 or IOException and then authenticates again. Once a token exists, the account
 * is fetched or created, the token is renewed if its refresh time has passed, and a sign-in code
 * is requested. The stored token, its times and the embryo flag are shared preference state.
 */
package eu.welvador.sdk4game.impl;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.api.client.http.HttpResponseException;

import eu.welvador.sdk4game.AuthType;
import eu.welvador.sdk4game.SignInResult;
import eu.welvador.sdk4game.ViewType;
import eu.welvador.sdk4game.impl.requests.base.RequestResultListener;
import eu.welvador.sdk4game.impl.requests.base.RequestSequenceExecutor;
import eu.welvador.sdk4game.impl.requests.sdk4game.CreateAccountIdRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.EmbryoAuthRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.EmbryoRegisterRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.GetAccountIdRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.GetSignInCodeRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.RenewTokenRequest;
import eu.welvador.sdk4game.market.OnFailListener;
import eu.welvador.sdk4game.market.OnSuccessListener;

import java.io.IOException;
import java.util.EnumSet;

public final class Sdk4GameHelperImpl {
    private Context context;
    private String appId;

    public Sdk4GameHelperImpl(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Deprecated
    public Sdk4GameHelperImpl(Activity context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    /**
     * Only launches SignInActivity from the given Activity; the code and signature are read later
     * from the result Intent's extras.
     */
    public void signIn(AuthType neededAuthType, ViewType viewType, Activity caller) {
        SignInActivity.start(caller, appId, neededAuthType, viewType);
    }

    /**
     * Needs the constructor's context to be an Activity, because the cast below throws
     * ClassCastException for any other Context.
     */
    @Deprecated
    public void signIn(AuthType neededAuthType, ViewType viewType) {
        //noinspection ConstantConditions
        Activity context = (Activity)this.context;
        if(context == null)
            throw new RuntimeException("Activity " + getClass().getName() + " is destroyed");
        signIn(neededAuthType, viewType, context);
    }

    /**
     * Starts a fresh executor whose single step renews the currently stored token; the listeners
     * receive the outcome.
     */
    public void refreshToken(final OnSuccessListener onSuccessListener, final OnFailListener onFailListener) {
        RequestSequenceExecutor executor = new RequestSequenceExecutor();
        setRenewToken(executor, Sdk4GameInnerProperties.getAccessToken(context), onSuccessListener, onFailListener);
        executor.execute();
    }

    /**
     * Picks one of three paths from the stored token: with none stored, embryo authentication
     * runs; a token past its refresh time is renewed; otherwise the caller succeeds at once with
     * no network call. A missing refresh time reads as 0, so it also counts as due.
     */
    public void embryoMarketLogIn(final OnSuccessListener successListener, final OnFailListener failListener){

        if( null == Sdk4GameInnerProperties.getAccessToken(context) ){
            embryoMarketAuth(successListener, failListener);
        }else if( Sdk4GameInnerProperties.isAccessTokenNeedsToBeRefreshed(context) ){
            refreshToken(successListener, failListener);
        }else{
            successListener.onSuccess();
        }
    }

    private void embryoMarketAuth(final OnSuccessListener successListener, final OnFailListener failListener){

        RequestSequenceExecutor executor = embryoAuthBase(failListener);

        executor.setOnSuccessListener(EmbryoAuthRequest.class, new RequestSequenceExecutor.OnSuccessListener<EmbryoAuthRequest.Response>() {
            @Override
            public void onSuccess(RequestSequenceExecutor executor, EmbryoAuthRequest.Response response) {
                // The token is stored, flagged as embryo, before the check below, so that check
                // reads this new token's refresh time.
                Sdk4GameInnerProperties.setAccessTokenInfo(context, response.getUserId(), response.getAccessToken(), response.getExpiresAt(), true);

                // The refresh time is halfway between now and expiry, so this is true only when
                // the returned expiry is already past or only milliseconds away; renewal then runs
                // on the same executor.
                if(!Sdk4GameInnerProperties.isAccessTokenNeedsToBeRefreshed(context)){
                    successListener.onSuccess();
                } else{
                    setRenewToken(executor, response.getAccessToken(), successListener, failListener);
                }
            }
        });

        executor.execute();
    }

    /**
     * Only registers the renew step on the given executor and queues it with setRequest; the
     * caller decides when execute runs. The renewed token is always stored with the embryo flag
     * set and with the user id from the renew response.
     */
    private void setRenewToken(RequestSequenceExecutor executor, String accessToken, final OnSuccessListener onSuccessListener, final OnFailListener onFailListener){
        executor.setOnSuccessListener(RenewTokenRequest.class, new RequestSequenceExecutor.OnSuccessListener<RenewTokenRequest.Response>() {
            @Override
            public void onSuccess(RequestSequenceExecutor executor, RenewTokenRequest.Response response) {
                Sdk4GameInnerProperties.setAccessTokenInfo(context, response.getUserId(), response.getAccessToken(), response.getExpiresAt(), true);
                onSuccessListener.onSuccess();
            }
        });
        executor.setOnFailListener(RenewTokenRequest.class, new RequestSequenceExecutor.OnFailListener() {
            @Override
            public void onFailure(RequestSequenceExecutor executor, Exception exception, EnumSet<WebViewState> stateContext) {
                onFailListener.onFailure(exception, stateContext);
            }
        });

        RenewTokenRequest renewToken = new RenewTokenRequest(context, accessToken);
        executor.setRequest(renewToken);
    }

    /**
     * Builds an executor without running it; its first request is embryo authentication with the
     * device identifier. The caller must add its own EmbryoAuthRequest success handler and then
     * call execute.
     */
    private RequestSequenceExecutor embryoAuthBase(final OnFailListener failListener){
        RequestSequenceExecutor executor = new RequestSequenceExecutor();

        EmbryoAuthRequest embryoAuth = new EmbryoAuthRequest(context,
                Sdk4GameInnerProperties.getIdentifierForVendor(context));
        executor.setRequest(embryoAuth);

        executor.setOnFailListener(EmbryoAuthRequest.class, new RequestSequenceExecutor.OnFailListener() {
            @Override
            public void onFailure(RequestSequenceExecutor executor, Exception e, EnumSet<WebViewState> stateContext) {
                // A 401 or an IOException leads to registration. A 403 ends with NoEmbryo. Any
                // other failure, including other status codes, is reported with an empty state
                // set.
                boolean needToRegister = false, needToAuthenticate = false;
                if( e instanceof HttpResponseException) {
                    switch(((HttpResponseException)e).getStatusCode()){
                        case 401:
                            needToRegister = true;
                            break;
                        case 403:
                            needToAuthenticate = true;
                    }
                } else if( e instanceof IOException) {
                    needToRegister = true;
                }
                // Queues registration on the same executor, so the caller's fail listener is not
                // called for this first failure.
                if(needToRegister){
                    EmbryoRegisterRequest register = new EmbryoRegisterRequest(context,
                            Sdk4GameInnerProperties.getIdentifierForVendor(context));
                    executor.setRequest(register);
                }else{
                    if(needToAuthenticate)
                        failListener.onFailure(e, EnumSet.of(WebViewState.NoEmbryo));
                    else
                        failListener.onFailure(e, EnumSet.noneOf(WebViewState.class));
                }
            }
        });

        executor.setOnSuccessListener(EmbryoRegisterRequest.class, new RequestSequenceExecutor.OnSuccessListener<EmbryoRegisterRequest.Response>() {
            @Override
            public void onSuccess(RequestSequenceExecutor executor, EmbryoRegisterRequest.Response response) {
                // Replaces the auth fail handler before the retry, so a second authentication
                // failure is reported instead of starting registration again; 403 still maps to
                // NoEmbryo.
                executor.setOnFailListener(EmbryoAuthRequest.class, new RequestSequenceExecutor.OnFailListener() {
                    @Override
                    public void onFailure(RequestSequenceExecutor executor, Exception e, EnumSet<WebViewState> stateContext) {
                        if( e instanceof HttpResponseException) {
                            if (403 == ((HttpResponseException) e).getStatusCode()) {
                                failListener.onFailure(e, EnumSet.of(WebViewState.NoEmbryo));
                                return;
                            }
                        }
                        failListener.onFailure(e, EnumSet.noneOf(WebViewState.class));
                    }
                });
                // Retries authentication with the same device identifier; success goes to the
                // EmbryoAuthRequest success handler that the caller registered.
                EmbryoAuthRequest auth = new EmbryoAuthRequest(context,
                        Sdk4GameInnerProperties.getIdentifierForVendor(context));
                executor.setRequest(auth);
            }
        });


        executor.setOnFailListener(EmbryoRegisterRequest.class, new RequestSequenceExecutor.OnFailListener() {
            @Override
            public void onFailure(RequestSequenceExecutor executor, Exception e, EnumSet<WebViewState> stateContext) {
                // A failed registration is always reported with only EmbryoRegistrationFailed,
                // ignoring the state set it was given.
                failListener.onFailure(e, EnumSet.of(WebViewState.EmbryoRegistrationFailed));
            }
        });

        return executor;
    }

    /**
     * Authenticates as embryo, registering first if needed, and stores the token flagged as
     * embryo. It then continues on the same executor with the account and sign-in code steps.
     */
    void doEmbryoSignIn(final Context context, final RequestResultListener<SignInResult> resultListener) {
        RequestSequenceExecutor executor = embryoAuthBase(new OnFailListener(){
            @Override
            public void onFailure(Exception e, EnumSet<WebViewState> stateContext) {
                resultListener.onFailure(e, stateContext);
            }

        });

        executor.setOnSuccessListener(EmbryoAuthRequest.class, new RequestSequenceExecutor.OnSuccessListener<EmbryoAuthRequest.Response>() {
            @Override
            public void onSuccess(RequestSequenceExecutor executor, EmbryoAuthRequest.Response response) {
                Sdk4GameInnerProperties.setAccessTokenInfo(context, response.getUserId(), response.getAccessToken(), response.getExpiresAt(), true);
                setOnHaveAccessTokenRequestSequence(executor, resultListener, context, response.getUserId(), response.getAccessToken(), true);
            }
        });

        executor.execute();
    }

    /**
     * For a token obtained elsewhere, runs only the account and sign-in code steps on a new
     * executor.
     */
    void onHaveAccessToken(Context context, RequestResultListener<SignInResult> resultListener, String userId, String accessToken, boolean embryo) {

        RequestSequenceExecutor executor = new RequestSequenceExecutor();
        setOnHaveAccessTokenRequestSequence(executor, resultListener, context, userId, accessToken, embryo);
        executor.execute();
    }

    /**
     * Queues GetAccountIdRequest and registers handlers for each later step. The sequence ends in
     * resultListener with either a SignInResult or a failure.
     */
    private void setOnHaveAccessTokenRequestSequence(
            RequestSequenceExecutor executor,
            final RequestResultListener<SignInResult> resultListener,
            final Context context,
            final String userId,
            final String accessToken,
            final boolean isEmbryo){

        // Handles failures of steps that have no fail handler of their own here, passing the state
        // set on unchanged.
        executor.setDefaultOnFailListener(new RequestSequenceExecutor.OnFailListener() {
            @Override
            public void onFailure(RequestSequenceExecutor executor, Exception e, EnumSet<WebViewState> stateContext) {
                resultListener.onFailure(e, stateContext);
            }
        });

        executor.setOnSuccessListener(GetAccountIdRequest.class, new RequestSequenceExecutor.OnSuccessListener<GetAccountIdRequest.Response>() {
            @Override
            public void onSuccess(RequestSequenceExecutor executor, GetAccountIdRequest.Response response) {
                // An empty account list leads to account creation. Otherwise the token is renewed
                // first if the stored refresh time has passed, and the sign-in code is requested
                // after that.
                if (!response.getAccounts().isEmpty()) {
                    if (!Sdk4GameInnerProperties.isAccessTokenNeedsToBeRefreshed(context)) {
                        executor.setRequest(new GetSignInCodeRequest(context, accessToken, userId, appId));
                    } else {
                        executor.setRequest(new RenewTokenRequest(context, accessToken));
                    }
                } else {
                    executor.setRequest(new CreateAccountIdRequest(context, appId, userId, accessToken));
                }
            }
        });

        executor.setOnSuccessListener(CreateAccountIdRequest.class, new RequestSequenceExecutor.OnSuccessListener<CreateAccountIdRequest.Response>() {
            @Override
            public void onSuccess(RequestSequenceExecutor executor, CreateAccountIdRequest.Response response) {
                if (!Sdk4GameInnerProperties.isAccessTokenNeedsToBeRefreshed(context)) {
                    executor.setRequest(new GetSignInCodeRequest(context, accessToken, userId, appId));
                } else {
                    executor.setRequest(new RenewTokenRequest(context, accessToken));
                }
            }
        });

        executor.setOnFailListener(CreateAccountIdRequest.class, new RequestSequenceExecutor.OnFailListener() {
            @Override
            public void onFailure(RequestSequenceExecutor executor, Exception e, EnumSet<WebViewState> stateContext) {
                // Copies the state set before adding SignInCodeFailed, so the set the executor
                // passed in is not changed.
                EnumSet<WebViewState> states = stateContext.clone();
                states.add(WebViewState.SignInCodeFailed);
                resultListener.onFailure(e, states);
            }
        });

        executor.setOnSuccessListener(RenewTokenRequest.class, new RequestSequenceExecutor.OnSuccessListener<RenewTokenRequest.Response>() {
            @Override
            public void onSuccess(RequestSequenceExecutor executor, RenewTokenRequest.Response response) {
                // Stores the renewed token under the user id and embryo flag this sequence started
                // with. It then requests the sign-in code with the new token rather than the
                // replaced one.
                Sdk4GameInnerProperties.setAccessTokenInfo(context, userId, response.getAccessToken(), response.getExpiresAt(), isEmbryo);
                executor.setRequest(new GetSignInCodeRequest(context, response.getAccessToken(), userId, appId));
            }
        });

        executor.setOnSuccessListener(GetSignInCodeRequest.class, new RequestSequenceExecutor.OnSuccessListener<GetSignInCodeRequest.Response>() {
            @Override
            public void onSuccess(RequestSequenceExecutor executor, GetSignInCodeRequest.Response response) {
                Log.d("LOGIN", "signInCode: " + response.getSignInCode());
                resultListener.onSuccess(new SignInResult(response.getSignInCode(), response.getSignature()));
            }
        });


        // First request of the sequence; the handlers above take over once the executor runs.
        executor.setRequest(new GetAccountIdRequest(context, appId, userId, accessToken));
    }

    /**
     * Only clears the stored token data; no request is sent.
     */
    public void signOut() {
        Sdk4GameInnerProperties.clearAccessTokenInfo(context);
    }
}
