/*
 * Runs the SDK's sign-in screen and returns either a sign-in result or a cancellation to the
 * calling activity. On resume, and whenever connectivity changes, tryLogin picks one route: reuse
 * a stored access token through Sdk4GameHelperImpl, ask AccountManager for a token from an account
 * of ACCOUNT_TYPE, run an embryo sign-in with no UI, or load the sign-in web page. Web pages sit
 * in a stack of WebViews, and only the top one is visible. Pages from the sign-in site's origin
 * get NativeBridge, which lets JavaScript start logins, hand back tokens, open nested views, and
 * start "vk"/"fb" logins whose results come back through onActivityResult into a page callback.
 * The flags isLoading, isError, clearWebHistoryAfterLoad, noNativeLogin and
 * socialNetworkLoginCallback are shared by the web callbacks, the bridge and the login steps, and
 * all of them run on the main thread.
 */
package eu.welvador.sdk4game.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.api.client.util.IOUtils;

import eu.welvador.sdk4game.AuthType;
import eu.welvador.sdk4game.Sdk4GameHelper;
import eu.welvador.sdk4game.SignInResult;
import eu.welvador.sdk4game.ViewType;
import eu.welvador.sdk4game.impl.requests.base.ApiRequest;
import eu.welvador.sdk4game.impl.requests.base.RequestExecutor;
import eu.welvador.sdk4game.impl.requests.base.RequestResultListener;
import eu.welvador.sdk4game.impl.requests.base.RequestTask;
import eu.welvador.sdk4game.impl.requests.facebook.MeRequest;
import eu.welvador.sdk4game.impl.socialnetworks.FacebookAccessToken;
import eu.welvador.sdk4game.impl.socialnetworks.VkontakteLogin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * Implements RequestExecutor so that requests such as MeRequest run through executeRequest, which
 * turns on the loading overlay before the RequestTask starts.
 */
public class SignInActivity extends Activity implements RequestExecutor {
    /**
     * Used both as the account type in getAccountsByType and as the token type passed to
     * getAuthToken.
     */
    static final String ACCOUNT_TYPE = "eu.welvador.forgame.account";
    /**
     * Static and mutable, so one setting covers every instance. When true, tryLogin skips
     * AccountManager, and a usable token ends the activity with a serialized AuthToken instead of
     * going through Sdk4GameHelperImpl.
     */
    static boolean IS_4GAME_APP = false;

    private static final String APP_ID_EXTRA = "APP_ID_EXTRA";
    private static final String AUTH_TYPE_EXTRA = "AUTH_TYPE_EXTRA";
    private static final String VIEW_TYPE_EXTRA = "VIEW_TYPE_EXTRA";
    /**
     * Bundle key under which the page's JavaScript callback name survives activity recreation.
     */
    private static final String SOCIAL_NETWORK_LOGIN_CALLBACK_EXTRA = "SOCIAL_NETWORK_LOGIN_CALLBACK_EXTRA";

    /**
     * Keys the caller reads from the result intent after RESULT_OK, filled in by
     * requestResultListener.onSuccess.
     */
    public static final String SIGN_IN_CODE_JSON_EXTRA = "SIGN_IN_CODE_JSON_EXTRA";
    public static final String SIGNATURE_EXTRA = "SIGNATURE_EXTRA";
    public static final String ERROR_DESCRIPTION_EXTRA = "ERROR_DESCRIPTION_EXTRA";

    /**
     * Delay in milliseconds before the spinner is synced to isLoading. The runnable reads
     * isLoading only when it runs, so a start and end that both fall inside 50 ms leave the
     * spinner in the latest state, with no flash.
     */
    private static final int TIME_BEFORE_UPDATE_PROGRESS = 50;
    /**
     * Delay in milliseconds before JavaScript is injected into the page for social-login results
     * and posted messages.
     */
    private static final int TIME_BEFORE_NATIVE_SIGN_IN = 600;


    /**
     * One bridge instance is shared by every WebView, so any bridged page acts on this activity's
     * state.
     */
    private final NativeBridge nativeBridge = new NativeBridge();
    /**
     * Created while the activity is constructed on the main thread, so delayed progress updates
     * run there.
     */
    private final Handler postHandler = new Handler();
    private final Runnable updateProgressBarState = new Runnable() {
        @Override
        public void run() {
            spinner.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        }
    };
    /**
     * Registered in onResume and unregistered in onPause, so connectivity changes are handled only
     * while the screen is in the foreground.
     */
    private final BroadcastReceiver networkStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkStatus();
        }
    };

    private String appId;
    private AuthType authType;
    private ViewType viewType;
    private boolean isLoading = false;
    private View spinnerContainer, spinner;
    /**
     * The top of the stack is the visible view and the ones below are INVISIBLE. webViewsContainer
     * holds the same views in push order, so closeWebView must pop and remove together.
     */
    private final Stack<WebView> webViews = new Stack<WebView>();
    private FrameLayout webViewsContainer;
    /**
     * Set by resetWebView and consumed by the next onPageFinished. The page just loaded then
     * becomes the start of history, and back cannot return to an earlier page or error screen.
     */
    private boolean clearWebHistoryAfterLoad = false;
    /**
     * Null until the first check, so the first updateNetworkStatus call always acts, even when
     * offline.
     */
    private Boolean lastConnectedState = null;
    /**
     * True while the bundled error page is shown, and hides the action bar in updateNavigationBar.
     */
    private boolean isError = false;
    /**
     * Name of a JavaScript function given by the page in nativeSignIn. socialNetworkSignIn and
     * webSocialNetworkLogin call it with login results or errors.
     */
    private String socialNetworkLoginCallback;
    private Sdk4GameHelperImpl sdk4GameHelperImpl;
    private boolean allowOnlyPortraitMode = false;

    /**
     * Shared by every sign-in request. Success ends the activity. Failure goes to onError, which
     * reruns tryLogin with isLoginFailed set, so the stored token is ignored and the web page is
     * shown.
     */
    private final RequestResultListener<SignInResult> requestResultListener = new RequestResultListener<SignInResult>() {
        @Override
        public void onSuccess(SignInResult response) {
            // The result is set before finish so that the caller receives these extras in its
            // onActivityResult.
            setResult(RESULT_OK, new Intent()
                            .putExtra(SIGN_IN_CODE_JSON_EXTRA, response.getSignInCodeJson())
                            .putExtra(SIGNATURE_EXTRA, response.getSignature())
            );
            finish();
            Sdk4GameAirKostyl.onSignIn(response);
        }

        @Override
        public void onFailure(Exception ex, EnumSet<WebViewState> webViewContext) {
            onError(ex, webViewContext);
        }
    };

    /**
     * Uses Sdk4GameHelper.SIGN_IN_REQUEST_CODE so the caller can match the result this activity
     * sets.
     */
    public static void start(Activity srcActivity, String appId, AuthType authType, ViewType viewType) {
        srcActivity.startActivityForResult(startIntent(srcActivity, appId, authType, viewType), Sdk4GameHelper.SIGN_IN_REQUEST_CODE);
    }

    /**
     * The enums travel as Serializable extras and are cast back in onCreate. A missing extra
     * leaves authType or viewType null.
     */
    public static Intent startIntent(Context context, String appId, AuthType authType, ViewType viewType) {
        return new Intent(context, SignInActivity.class)
                .putExtra(APP_ID_EXTRA, appId)
                .putExtra(AUTH_TYPE_EXTRA, authType)
                .putExtra(VIEW_TYPE_EXTRA, viewType);
    }

    private static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network counts as offline, as does a network that exists but is not connected.
        return (activeNetwork != null) && activeNetwork.isConnected();
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // Null passes through, and the caller then concatenates it as the text "null".
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped. Otherwise the backslash added for a
        // quote would itself be doubled: a'b must become a\'b, but the reverse order would give
        // a\\'b, which ends the literal early.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Builds the result purely from values stored in Sdk4GameInnerProperties, so callers must
     * store the token first, as signedIn does just before calling this.
     */
    private void CompleteAuthFor4GameApp() {
        setResult(RESULT_OK, new Intent().putExtra(AccountManager.KEY_AUTHTOKEN,
                (new AuthToken(Sdk4GameInnerProperties.getAccessToken(this),
                        Sdk4GameInnerProperties.getAccessTokenExpirationTime(this),
                        Sdk4GameInnerProperties.getUserId(this))).serialize()));

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView. Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Resources are looked up by name in the host package through getResId rather than through
        // generated R constants.
        setContentView(getResId("sdk4game_activity_signin", "layout"));

        appId = getIntent().getStringExtra(APP_ID_EXTRA);
        authType = (AuthType) getIntent().getSerializableExtra(AUTH_TYPE_EXTRA);
        viewType = (ViewType) getIntent().getSerializableExtra(VIEW_TYPE_EXTRA);
        // Each activity instance gets its own helper bound to the app id from the intent.
        sdk4GameHelperImpl = new Sdk4GameHelperImpl(this, appId);

        spinnerContainer = findViewById(getResId("spinnerContainer", "id"));
        // The empty listener makes the overlay consume taps, so nothing beneath it can be touched
        // while an action is running.
        spinnerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        spinner = findViewById(getResId("sdk4game_spinner", "id"));
        webViewsContainer = (FrameLayout) findViewById(getResId("webViewsContainer", "id"));

        findViewById(getResId("backBtn", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(getResId("forwardBtn", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only on the top view. updateNavigationBar shows this button only when
                // nested views exist and the top one can go forward.
                webViews.peek().goForward();
            }
        });
        ((TextView) findViewById(getResId("title", "id"))).setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        findViewById(getResId("closeBtn", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top nested view. updateNavigationBar shows this button only when more
                // than one view exists.
                closeWebView();
            }
        });

        // Screens smaller than 3 inches on either side are locked to portrait
        DisplayMetrics metrics = new DisplayMetrics();
        // Example: 720x1280 pixels at 320 dpi in both directions gives 2.25 by 4 inches. The
        // smaller side, 2.25, is under 3, so the screen is locked to portrait. A zero dpi is
        // treated as a small screen and is never used as a divisor.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if(metrics.ydpi == 0 || metrics.xdpi == 0 ||
                Math.min(metrics.heightPixels / metrics.ydpi, metrics.widthPixels / metrics.xdpi) < 3.0) {
            allowOnlyPortraitMode = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Every new view starts with the bridge attached. loadUrlWithHeaders then keeps or removes it
     * according to each URL it loads.
     */
    private WebView createWebView() {
        WebView webView = new WebView(SignInActivity.this);
        webView.clearHistory();
        webView.addJavascriptInterface(nativeBridge, "NativeBridge");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // Per-view flag that pairs each finish with a start. A finish that has no matching
            // start, such as one after a load error, neither ends the loading state nor clears
            // history.
            private boolean pageStarted = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onActionStarted();
                pageStarted = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (pageStarted) {
                    onActionEnded();
                    // Clearing history here, once the new page is current, rather than before
                    // loading, removes the earlier pages from the back list.
                    if (clearWebHistoryAfterLoad) {
                        webView.clearHistory();
                        clearWebHistoryAfterLoad = false;
                    }
                    pageStarted = false;
                    updateNavigationBar();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Every load error, whatever its code, replaces the top view's content with the
                // bundled no-connection page.
                showWebViewError(getResId("sdk4game_no_internet_connection", "raw"));
                // Clearing the flag makes the finish callback of the failed load do nothing. The
                // error page's own start and finish then run as a normal pair.
                pageStarted = false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Link navigation is routed through loadUrlWithHeaders, so the bridge rule and the
                // language header apply to clicked links too. Returning true stops the WebView
                // from also loading the URL itself.
                loadUrlWithHeaders(view, url);
                return true;
            }
        });
        WebSettings webViewSettings = webView.getSettings();
        // Appends Consts.WEB_VIEW_USER_AGENT_SUFFIX to the default agent string instead of
        // replacing it.
        webViewSettings.setUserAgentString(webViewSettings.getUserAgentString() + " " + Consts.WEB_VIEW_USER_AGENT_SUFFIX);
        webViewSettings.setBuiltInZoomControls(false);
        webViewSettings.setUseWideViewPort(false);
        webViewSettings.setLoadWithOverviewMode(false);
        // JavaScript is required both for the NativeBridge calls and for the "javascript:" URLs
        // this activity injects.
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        return webView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateNavigationBar();
        // May start tryLogin at once. If the receiver registered next fires straight away, the
        // lastConnectedState check makes the repeat call return early when nothing has changed.
        updateNetworkStatus();
        registerReceiver(networkStatusChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case VkontakteLogin.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    String token = data.getStringExtra("access_token");
                    // The user id arrives as an int extra and is turned into text. A missing extra
                    // gives null, which sends the flow to the web error callback.
                    String userId = data.hasExtra("user_id") ? String.valueOf(data.getIntExtra("user_id", 0)) : null;
                    if (token == null || userId == null) {
                        webSocialNetworkLogin("vk");
                    } else {
                        // Email is passed as null, so the page callback receives a JavaScript null
                        // for it.
                        socialNetworkSignIn("vk", token, userId, null);
                    }
                } else {
                    webSocialNetworkLogin("vk");
                }
                break;

            // Results the code handles as a Facebook login, matching its log text.
            case 64206:
                final String fbMsg = "Facebook login error: ";
                if (resultCode == RESULT_OK) {
                    // The token is built from the result extras, then MeRequest fetches the id and
                    // email needed before the page callback is invoked.
                    final FacebookAccessToken accessToken = FacebookAccessToken.createFromNativeLogin(data.getExtras());
                    executeRequest(new MeRequest(this, accessToken), new RequestResultListener<MeRequest.Response>() {
                        @Override
                        public void onSuccess(MeRequest.Response response) {
                            socialNetworkSignIn("fb", accessToken.getToken(), response.getId(), response.getEmail());
                        }

                        @Override
                        public void onFailure(Exception ex, EnumSet<WebViewState> webViewContext) {
                            // A failed MeRequest is reported to the page callback instead of going
                            // to onError, so stored tokens are not reconsidered.
                            webSocialNetworkLogin("fb");
                        }
                    });
                } else {
                    // Null extras or no error type does nothing. "UserCanceled" and
                    // "PermissionDenied" are also silent. Only other error types are logged and
                    // reported to the page.
                    String errorType = data.getExtras() != null ? data.getExtras().getString("com.facebook.platform.status.ERROR_TYPE") : null;
                    if (errorType != null) {
                        if (!errorType.equals("UserCanceled") && !errorType.equals("PermissionDenied")) {
                            Log.e("Sdk4Game error", fbMsg + data.getExtras().getString("com.facebook.platform.status.ERROR_DESCRIPTION"));
                            webSocialNetworkLogin("fb");
                        }
                    }
                }
                break;
            default:
                // Any request code not listed here throws, so each new startActivityForResult made
                // from this activity needs its own case.
                throw new RuntimeException("Unknown requestCode: " + requestCode);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps first through the top view's history, then pops a nested view, and only
        // cancels the whole activity when just the root view with no history remains.
        if (!webViews.isEmpty() && webViews.peek().canGoBack()) {
            webViews.peek().goBack();
        } else {
            if (webViews.size() > 1) {
                closeWebView();
            } else {
                finishAsCancel();
            }
        }
    }

    private void updateNavigationBar() {
        if (!webViews.isEmpty()) {
            // Back shows when nested views exist or the top has history. Forward shows only for a
            // nested view that can go forward. Close shows only when nested views exist.
            findViewById(getResId("backBtn", "id")).setVisibility(
                    webViews.size() > 1 ||
                            (!webViews.isEmpty() && webViews.peek().canGoBack())
                            ? View.VISIBLE : View.GONE
            );
            findViewById(getResId("forwardBtn", "id")).setVisibility(
                    webViews.size() > 1 && webViews.peek().canGoForward()
                            ? View.VISIBLE : View.GONE
            );
            findViewById(getResId("closeBtn", "id")).setVisibility(webViews.size() > 1 ? View.VISIBLE : View.GONE);
            String title = !webViews.isEmpty() ? webViews.peek().getTitle() : "4game";
            ((TextView) findViewById(getResId("title", "id"))).setText(title != null && title.length() > 0 ? title : "4game");
            // While an error page is shown the bar stays hidden, so none of the navigation buttons
            // are reachable.
            findViewById(getResId("actionBar", "id")).setVisibility(isError ? View.GONE : View.VISIBLE);
            findViewById(getResId("actionBar", "id")).requestLayout();
        } else {
            findViewById(getResId("actionBar", "id")).setVisibility(View.GONE);
        }
    }

    private void updateNetworkStatus() {
        boolean isConnectedToInternet = isConnectedToInternet(this);
        // Acts only when connectivity actually changes, so repeated broadcasts for the same state
        // do not restart the login.
        if (lastConnectedState != null && isConnectedToInternet == lastConnectedState) {
            return;
        }
        lastConnectedState = isConnectedToInternet;
        // Coming online restarts the flow with no flags. Going offline shows the bundled
        // no-connection page instead.
        if (isConnectedToInternet(this)) {
            tryLogin(false, EnumSet.noneOf(WebViewState.class));
        } else {
            showWebViewError(getResId("sdk4game_no_internet_connection", "raw"));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored so that a social-login result delivered after recreation still reaches the
        // page's function.
        if (savedInstanceState.containsKey(SOCIAL_NETWORK_LOGIN_CALLBACK_EXTRA)) {
            socialNetworkLoginCallback = savedInstanceState.getString(SOCIAL_NETWORK_LOGIN_CALLBACK_EXTRA);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (socialNetworkLoginCallback != null) {
            outState.putString(SOCIAL_NETWORK_LOGIN_CALLBACK_EXTRA, socialNetworkLoginCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(networkStatusChangedReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (allowOnlyPortraitMode) { //no landscape mode
            // Reapplies the portrait lock chosen in onCreate after every configuration change.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void onActionStarted() {
        isLoading = true;
        // The overlay appears at once to block input, while the spinner itself follows after
        // TIME_BEFORE_UPDATE_PROGRESS.
        spinnerContainer.setVisibility(View.VISIBLE);
        postHandler.postDelayed(updateProgressBarState, TIME_BEFORE_UPDATE_PROGRESS);
    }

    private void onActionEnded() {
        isLoading = false;
        // Hides the overlay at once. The spinner is synced from isLoading when the delayed
        // runnable runs.
        spinnerContainer.setVisibility(View.INVISIBLE);
        postHandler.postDelayed(updateProgressBarState, TIME_BEFORE_UPDATE_PROGRESS);
    }

    private void resetWebView() {
        // Only marks the reset. The actual clearHistory happens in onPageFinished for the next
        // load that was paired with a start.
        clearWebHistoryAfterLoad = true;
    }

    private void loadUrlWithHeaders(WebView webView, String url) {
        // Only pages from the sign-in site's origin get the bridge, from this load on
        if (isSignInSiteUrl(url)) {
            webView.addJavascriptInterface(nativeBridge, "NativeBridge");
        } else {
            webView.removeJavascriptInterface("NativeBridge");
        }
        Map<String, String> headers = new HashMap<String, String>(3);
        // Sends only the language code of the default locale, for example "en" rather than
        // "en-US".
        headers.put("Accept-Language", Locale.getDefault().getLanguage());
        webView.loadUrl(url, headers);
    }

    private boolean isSignInSiteUrl(String url) {
        Uri page = Uri.parse(url);
        Uri site = Uri.parse(Sdk4GameInnerProperties.getBaseWebViewUrl(this));
        return site.getScheme().equalsIgnoreCase(page.getScheme()) && site.getAuthority().equalsIgnoreCase(page.getAuthority());
    }

    private void showWebView(EnumSet<WebViewState> webViewContext) {
        // Clears the error state so updateNavigationBar shows the action bar again once the page
        // loads.
        isError = false;
        resetWebView();
        // The URL is built from the app id, the vendor identifier and the state flags chosen by
        // tryLogin, such as NewUser, AccessTokenExpired or NoEmbryo.
        String url = Sdk4GameInnerProperties.getWebViewUrl(this, appId, Sdk4GameInnerProperties.getIdentifierForVendor(this), webViewContext);
        // Loads into the current top view, creating the first view if the stack is empty.
        loadUrlWithHeaders(getWebView(false), url);
    }

    private void showWebViewError(int resourceId) {
        isError = true;
        resetWebView();
        // Copies the raw resource fully into memory. The bytes are then turned into a String with
        // the platform default charset before being loaded as HTML.
        InputStream source = getResources().openRawResource(resourceId);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            IOUtils.copy(source, result);
        } catch (IOException ex) {
            throw new RuntimeException();
        }
        getWebView(false).loadData(new String(result.toByteArray()), "text/html; charset=\"UTF-8\"", null);
    }

    private void tryLogin(boolean isLoginFailed, EnumSet<WebViewState> webViewContext) {
        // Offline does nothing here. updateNetworkStatus shows the error page and retries once the
        // connection returns.
        if (!isConnectedToInternet(this))
            return;
        String accessToken = Sdk4GameInnerProperties.getAccessToken(this);
        String userId = Sdk4GameInnerProperties.getUserId(this);
        Boolean isEmbryo = Sdk4GameInnerProperties.isEmbryo(this);
        // A stored token counts only when the user id, the token and the embryo flag are all
        // present and the token has not expired. isLoginFailed forces false, so a token that just
        // failed is never reused.
        boolean haveAccessToken = !isLoginFailed && accessToken != null && userId != null && isEmbryo != null && !Sdk4GameInnerProperties.isAccessTokenExpired(this);
        // Works on a copy, so flags added below never change the set passed in by the caller.
        webViewContext = webViewContext.clone();
        if (userId == null && !isLoginFailed) {
            webViewContext.add(WebViewState.NewUser);
        }
        if (userId != null && accessToken != null && Sdk4GameInnerProperties.isAccessTokenExpired(SignInActivity.this)) {
            webViewContext.add(WebViewState.AccessTokenExpired);
        }
        // Drops nested views so the flow restarts in the root. The loop stops at one view, so
        // closeWebView never empties the stack and never cancels the activity here.
        while (webViews.size() > 1) {
            closeWebView();
        }

        // AccountManager is tried once per flow. Its callback sets noNativeLogin before calling
        // tryLogin again, which stops that second call from starting another request and looping.
        if (!noNativeLogin && !haveAccessToken && !IS_4GAME_APP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (tryNativeLogin()) {
                return;
            }
        }
        // Reset after the skip, so a later tryLogin may ask AccountManager again.
        noNativeLogin = false;

        if (IS_4GAME_APP && haveAccessToken) {
            CompleteAuthFor4GameApp();
            return;
        }
        // Example: with a valid token and isEmbryo true, AuthType.Any signs in with the stored
        // token, while AuthType.Registered falls through to the web page with NoEmbryo added.
        if (haveAccessToken && (!isEmbryo || authType != AuthType.Registered)) {
            onActionStarted();
            sdk4GameHelperImpl.onHaveAccessToken(SignInActivity.this, requestResultListener, userId, accessToken, isEmbryo);
        } else {
            switch (authType) {
                case Any:
                    switch (viewType) {
                        case Default:
                            showWebView(webViewContext);
                            break;
                        // Tries an embryo sign-in with no page first. If it fails, onError calls
                        // tryLogin(true, ...), which reaches this case again and shows the web
                        // page.
                        case TryWithoutUI:
                            if (isLoginFailed) {
                                showWebView(webViewContext);
                            } else {
                                onActionStarted();
                                sdk4GameHelperImpl.doEmbryoSignIn(SignInActivity.this, requestResultListener);
                            }
                            break;
                        default:
                            throw new RuntimeException("Unknown AuthType: " + authType);
                    }
                    break;
                case Registered:
                    // Registered sign-in never takes the embryo route and always asks the page for
                    // a real account.
                    webViewContext.add(WebViewState.NoEmbryo);
                    showWebView(webViewContext);
                    break;
                default:
                    throw new RuntimeException("Unknown AuthType: " + authType);
            }
        }
    }

    /**
     * Set only inside the AccountManager callback and cleared by the next pass through tryLogin.
     */
    private boolean noNativeLogin;

    /**
     * Returns true only when an account exists and a token request has started. The outcome
     * arrives later in the callback, which always calls tryLogin again, whether or not a token was
     * obtained.
     */
    private boolean tryNativeLogin() {
        AccountManager am = AccountManager.get(this);
        Account[] accts = am.getAccountsByType(ACCOUNT_TYPE);
        if (accts.length > 0) {
            Bundle options = new Bundle();
            // The app id goes to the authenticator in the options bundle under APP_ID_EXTRA.
            options.putString(APP_ID_EXTRA, appId);
            am.getAuthToken(
                    accts[0],                          // Account retrieved using getAccountsByType()
                    ACCOUNT_TYPE,            // Auth scope
                    options,                        // Authenticator-specific options
                    this,                           // Your activity
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                if (!future.isCancelled()) {
                                    Bundle bnd = future.getResult();
                                    if (bnd != null) {
                                        // On success the deserialized token is stored, so the next
                                        // tryLogin can find it and treat it as a usable access
                                        // token.
                                        AuthToken authToken = AuthToken.deserialize(bnd.getString(AccountManager.KEY_AUTHTOKEN));
                                        Sdk4GameInnerProperties.setAccessTokenInfo(SignInActivity.this, authToken.getUserId(), authToken.getAccessToken(), authToken.getExpiresAt(), false);
                                    }
                                }
                            } catch (OperationCanceledException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (AuthenticatorException e) {
                                e.printStackTrace();
                            }
                            // Runs after success, cancellation and errors alike, so the flow
                            // always continues. Without a fresh stored token it goes on to the web
                            // or embryo path.
                            noNativeLogin = true;
                            tryLogin(false, EnumSet.noneOf(WebViewState.class));
                        }
                    },
                    null);
            return true;
        }
        return false;
    }

    /**
     * Example: vk, token abc and user 42 give callback({'provider': 'vk', 'token': 'abc',
     * 'userId': '42', 'email': null}). The call is run in the top view after
     * TIME_BEFORE_NATIVE_SIGN_IN.
     */
    private void socialNetworkSignIn(final String socialNetwork, final String token, final String userId, final String email) {
        onActionStarted();
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getWebView(false)
                                .loadUrl("javascript:" + socialNetworkLoginCallback + "({\n" +
                                        "    'provider': '" + socialNetwork + "',\n" +
                                        "    'token': '" + escapeJsString(token) + "',\n" +
                                        "    'userId': '" + escapeJsString(userId) + "',\n" +
                                        "    'email': " + (email != null ? "'" + escapeJsString(email) + "'" : "null") + "\n" +
                                        "})");
                    }
                }, TIME_BEFORE_NATIVE_SIGN_IN);
    }

    /**
     * Tells the page's callback that the provider's login failed or must be done on the web, using
     * the fixed error value '404' and the provider alias.
     */
    private void webSocialNetworkLogin(final String socialNetwork) {
        onActionStarted();
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getWebView(false)
                                .loadUrl("javascript:" + socialNetworkLoginCallback + "({'error': '404', 'provider': '" + socialNetwork + "'})");
                    }
                }, TIME_BEFORE_NATIVE_SIGN_IN);
    }

    /**
     * Passing true always pushes a new view and hides the previous one. Passing false returns the
     * top view and creates one only when the stack is empty.
     */
    private WebView getWebView(boolean isInNewWebView) {
        if (webViews.isEmpty() || isInNewWebView) {
            WebView webView = createWebView();
            if (!webViews.isEmpty()) {
                webViews.peek().setVisibility(View.INVISIBLE);
            }
            webViews.push(webView);
            webViewsContainer.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            updateNavigationBar();
            return webView;
        }
        return webViews.peek();
    }

    /**
     * Popping the last view cancels the activity, because with an empty stack there is nothing
     * left to show.
     */
    private void closeWebView() {
        if (webViews.isEmpty()) {
            return;
        }
        WebView webView = webViews.pop();
        webViewsContainer.removeView(webView);
        if (webViews.isEmpty()) {
            finishAsCancel();
        } else {
            webViews.peek().setVisibility(View.VISIBLE);
        }
        updateNavigationBar();
    }

    /**
     * Bridge methods are called on the WebView's own JavaScript thread, so each hops to the UI
     * thread before touching views or state.
     */
    private class NativeBridge {
        @JavascriptInterface
        public void tryLogin() {
            Log.d("JS-METHOD", "tryLogin()");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SignInActivity.this.tryLogin(false, EnumSet.noneOf(WebViewState.class));
                }
            });
        }

        @JavascriptInterface
        public void doEmbryoSignIn() {
            Log.d("JS-METHOD", "doEmbryoSignIn()");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onActionStarted();
                    sdk4GameHelperImpl.doEmbryoSignIn(SignInActivity.this, requestResultListener);
                }
            });
        }

        @JavascriptInterface
        public void signedIn(final String userId, final String accessToken, final String accessTokenExpiresAt) {
            Log.d("JS-METHOD", "signedIn(" + userId + " " + accessToken + " " + accessTokenExpiresAt + ")");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Small values are treated as a lifetime in seconds relative to now
                    long expiresAt = Long.parseLong(accessTokenExpiresAt);
                    // Example: "3600" becomes the current time plus 3,600,000 ms. A value at or
                    // above the threshold is kept as given. The string must be a decimal integer,
                    // or parseLong throws.
                    if (expiresAt < 2592000) {
                        expiresAt = System.currentTimeMillis() + expiresAt * 1000;
                    }

                    // Stored before either branch runs, because CompleteAuthFor4GameApp reads the
                    // token back from properties.
                    Sdk4GameInnerProperties.setAccessTokenInfo(SignInActivity.this, userId, accessToken, expiresAt, false);

                    if (IS_4GAME_APP) {
                        CompleteAuthFor4GameApp();
                        return;
                    }

                    onActionStarted();
                    // A token coming from the page is always treated as non-embryo.
                    sdk4GameHelperImpl.onHaveAccessToken(SignInActivity.this, requestResultListener, userId, accessToken, false);
                }
            });
        }

        @JavascriptInterface
        public void nativeSignIn(final String socialNetwork, final String appId, final String callback) {
            Log.d("JS-METHOD", "nativeSignIn(" + socialNetwork + " " + appId + " " + callback + ")");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stored before any login starts, so results that arrive later through
                    // onActivityResult know which function to call.
                    socialNetworkLoginCallback = callback;
                    if (socialNetwork.equals("fb")) {
                        // "fb" never attempts a native login here. It goes straight to the page's
                        // error callback so the page can handle it.
                        webSocialNetworkLogin(socialNetwork);
                    } else if (socialNetwork.equals("vk")) {
                        // When VkontakteLogin starts its own activity, the answer returns through
                        // onActivityResult under VkontakteLogin.REQUEST_CODE.
                        if (!VkontakteLogin.tryNativeLogin(SignInActivity.this, appId)) {
                            webSocialNetworkLogin(socialNetwork);
                        }
                    } else {
                        throw new RuntimeException("Unknown social network alias: " + socialNetwork);
                    }
                }
            });
        }

        @JavascriptInterface
        public void openWebView(final String url) {
            Log.d("JS-METHOD", "openWebView(" + url + ")");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Opens the URL in a new view pushed on top, which the close and back buttons
                    // can later pop.
                    loadUrlWithHeaders(getWebView(true), url);
                }
            });
        }

        @JavascriptInterface
        public void openBrowser(final String url) {
            Log.d("JS-METHOD", "openBrowser(" + url + ")");
            // Hands the URL to whichever app handles ACTION_VIEW, outside this activity's
            // WebViews.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }

        @JavascriptInterface
        public void updateNavigationBar() {
            Log.d("JS-METHOD", "updateNavigationBar()");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SignInActivity.this.updateNavigationBar();
                }
            });
        }

        @JavascriptInterface
        public void closeWebView() {
            Log.d("JS-METHOD", "closeWebView()");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SignInActivity.this.closeWebView();
                }
            });
        }

        @JavascriptInterface
        public void postMessageToWebView(final String message, final String data) {
            Log.d("JS-METHOD", "postMessageToWebView(" + message + " " + data + ")");
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs in the top view. The message is wrapped in double
                                    // quotes and data is inserted raw as a JavaScript expression:
                                    // message x and data {a:1} give receiveMessageFromWebView("x",
                                    // {a:1}).
                                    webViews.get(Math.max(0, webViews.size() - 1)).loadUrl("javascript:receiveMessageFromWebView(\"" + message + "\", " + data + ")");
                                }
                            });
                        }
                    }, TIME_BEFORE_NATIVE_SIGN_IN);
        }
    }

    /**
     * Every failed request ends here. tryLogin with isLoginFailed set ignores the stored token,
     * and for TryWithoutUI it shows the page instead of retrying the embryo sign-in.
     */
    private void onError(Exception ex, EnumSet<WebViewState> webViewContext) {
        ex.printStackTrace();
        Log.e("Sdk4Game error", String.valueOf(ex.getMessage()));
        tryLogin(true, webViewContext);
    }

    private void finishAsCancel() {
        // No data intent, so the caller sees only RESULT_CANCELED. Sdk4GameAirKostyl is told with
        // null.
        setResult(RESULT_CANCELED, null);
        Sdk4GameAirKostyl.onSignIn(null);
        finish();
    }

    public int getResId(String resourceName, String type) {
        // Looks up resources by name in the host package. Resources.getIdentifier returns 0 when
        // no such resource exists.
        return getResources().getIdentifier(resourceName, type, getPackageName());
    }

    @Override
    public <T> void executeRequest(ApiRequest<T> request, RequestResultListener<T> resultListener) {
        // Shows the loading overlay first. RequestTask then runs the request and reports to the
        // listener.
        onActionStarted();
        new RequestTask<T>(resultListener).execute(request);
    }
}
