/*
 * Starts the VK app's own authorization screen for result, first checking that some activity
 * handles the intent. The outcome comes back to the calling activity's onActivityResult under
 * REQUEST_CODE.
 */
package eu.welvador.sdk4game.impl.socialnetworks;

import android.app.Activity;
import android.content.Intent;

public final class VkontakteLogin {
    /**
     * Callers match onActivityResult on this value; the native test expects it on the started
     * intent.
     */
    public static final int REQUEST_CODE = 61992;

    private static final String VK_APP_PACKAGE = "com.vkontakte.android";
    private static final String VK_APP_AUTH_ACTION = "com.vkontakte.android.action.SDK_AUTH";
    private static final String VK_API_VERSION = "5.21";

    /**
     * Starts the VK app's authorization for result when the app is there to answer it. The result
     * carries access_token and the int user_id.
     *
     * @return false when no VK app answers the intent
     */
    public static boolean tryNativeLogin(Activity activity, String appId) {
        // client_id goes as an int: parseInt turns the test's "5123" into 5123, and a non-numeric
        // appId throws NumberFormatException before anything starts.
        Intent intent = new Intent(VK_APP_AUTH_ACTION)
                .setPackage(VK_APP_PACKAGE)
                .putExtra("version", VK_API_VERSION)
                .putExtra("client_id", Integer.parseInt(appId))
                .putExtra("revoke", true)
                .putExtra("scope", "");
        // Asking the package manager first avoids ActivityNotFoundException from
        // startActivityForResult when the VK app is not installed.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
        return true;
    }
}
