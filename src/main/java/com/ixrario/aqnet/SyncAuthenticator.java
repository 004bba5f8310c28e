/*
 * Account authenticator that sends the adding and re-authentication of accounts to
 * SyncAuthenticatorActivity by returning an intent in the result bundle. getAuthToken gives back a
 * cached token, or a fixed placeholder when only a password is stored, and prompts again when
 * neither exists. Credential confirmation returns null, and editing properties, feature checks and
 * credential updates all throw UnsupportedOperationException.
 */
package com.ixrario.aqnet;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class SyncAuthenticator extends AbstractAccountAuthenticator {

    private Context context;

    public SyncAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        Log.d("SyncAuthenticator", "addAccount");

        Intent intent = new Intent(context, SyncAuthenticatorActivity.class);
        intent.putExtra("_accounttype", accountType);
        intent.putExtra("_authtype", authTokenType);
        intent.putExtra("_new", true);
        // The response is passed along so the activity can report its result back to the
        // AccountManager caller.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        Log.d("SyncAuthenticator", "confirmCredentials");
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        Log.d("SyncAuthenticator", "editProperties");
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        Log.d("SyncAuthenticator", "getAuthToken");

        final AccountManager am = AccountManager.get(context);
        // Reads only the token already cached for this account and type, and does not ask a
        // server.
        String authToken = am.peekAuthToken(account, authTokenType);

        // Fall back to a placeholder token when a password is stored
        if (TextUtils.isEmpty(authToken)) {
            final String password = am.getPassword(account);
            if (password != null) {
                // Any stored password, even an empty one, leads to this fixed token.
                authToken = "token";
            }
        }

        // If we get an authToken - we return it
        Bundle result;
        if (!TextUtils.isEmpty(authToken)) {
            result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        } else {
            // If we get here, then we couldn't access the user's password - so we
            // need to re-prompt them for their credentials. We do that by creating
            // an intent to display the SyncAuthenticatorActivity.
            Intent intent = new Intent(context, SyncAuthenticatorActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra("_accounttype", account.type);
            intent.putExtra("_authtype", authTokenType);
            result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        Log.d("SyncAuthenticator", "getAuthTokenLabel");
        // The same label is returned for every token type.
        return context.getString(R.string.app_name);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Log.d("SyncAuthenticator", "hasFeatures");
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        Log.d("SyncAuthenticator", "updateCredentials");
        throw new UnsupportedOperationException();
    }
}
