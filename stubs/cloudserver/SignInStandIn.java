/*
 * Stands in for the two sign-in services that need Google Play services or a browser: Google
 * sign-in (Play services' sign-in screen, which keeps the account it signed in and answers the
 * app's startActivityForResult) and Dropbox's OAuth page (whose redirect leaves the token in
 * AuthActivity.result for Auth.getOAuth2Token). It hands over a test-set account or token the way
 * those screens do; the account token that Google's auth service would give is a test-side shadow.
 */
package cloudserver;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;

public class SignInStandIn {

    /** Signs email in as the last signed-in account; returns the sign-in screen's result data. */
    public static Intent googleSignIn(Context context, String email) {
        // The account is built from the email alone, so it has none of the display name, id or ID
        // token that the real sign-in screen can fill in.
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account(email, "com.google"));
        // zbn is the library's own store of the signed-in account (GoogleSignIn reads it).
        zbn.zbc(context).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        return new Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** Forgets the signed-in account, as signing out does. */
    public static void googleSignOut(Context context) {
        zbn.zbc(context).zbd();
    }

    /** The result of Dropbox's OAuth page: token for the app, or none (null). */
    public static void dropboxAuth(String token) {
        AuthActivity.result = token == null ? null : new Intent().putExtra("ACCESS_TOKEN", "oauth2:")
                .putExtra("ACCESS_SECRET", token).putExtra("UID", "1");
    }
}
