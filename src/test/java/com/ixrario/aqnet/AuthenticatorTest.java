/*
 * Drives the account authenticator through the same binder interface the platform's AccountManager
 * uses, with the StandIn rule in place for each test. bind() grants the ACCOUNT_MANAGER
 * permission, starts SyncAuthenticatorService and wraps its binder, and each call reports into an
 * Answer that keeps the last result bundle. One test follows addAccount into the sign-in screen
 * and back to the waiting caller. The other checks the three ways getAuthToken answers, depending
 * on what the account holds.
 */
package com.ixrario.aqnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {
    @Rule
    public final SyncHost.StandIn standIn = new SyncHost.StandIn();
    private Context context;
    private String type;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The account type string, used below both as the account type and as the auth token type.
        type = context.getString(R.string.account_type);
    }

    /** The response binder AccountManager hands to an authenticator. */
    static class Answer extends IAccountAuthenticatorResponse.Stub {
        /**
         * Last bundle delivered, null until the first answer and overwritten by each later one, so
         * a test can reuse one Answer across calls.
         */
        Bundle result;

        @Override public void onResult(Bundle bundle) {
            result = bundle;
        }

        @Override public void onRequestContinued() {}

        /**
         * An error becomes a bundle holding only the message, so a wait on result != null also
         * ends on failure, and KEY_AUTHTOKEN then reads null.
         */
        @Override public void onError(int code, String message) {
            result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, message);
        }
    }

    /** Binds SyncAuthenticatorService as Android's AccountManager does (it holds ACCOUNT_MANAGER). */
    private IAccountAuthenticator bind() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        SyncAuthenticatorService service = Robolectric.setupService(SyncAuthenticatorService.class);
        // The intent action is the one AccountManager binds with, and asInterface turns the
        // returned binder into the authenticator interface.
        return IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    @Test
    public void addAccountOpensSignInThatAnswersTheCaller() throws Exception {
        Answer answer = new Answer();
        // The first result is not a token but an intent for the sign-in screen, marked by the
        // "_new" extra as adding a new account.
        bind().addAccount(answer, type, type, null, new Bundle());
        Intent signInIntent = answer.result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(SyncAuthenticatorActivity.class.getName(), signInIntent.getComponent().getClassName());
        assertTrue(signInIntent.getBooleanExtra("_new", false));

        // Cleared so the wait below ends only on the answer sent after sign-in, not on the intent
        // bundle already held.
        answer.result = null;
        final SyncAuthenticatorActivity signIn = Robolectric.buildActivity(SyncAuthenticatorActivity.class, signInIntent).setup().get();
        ((EditText) signIn.findViewById(R.id.account)).setText("demo");
        ((EditText) signIn.findViewById(R.id.password)).setText("demo123");
        // The sign-in screen was opened from that intent alone, yet its result reaches the same
        // Answer that got the intent.
        signIn.findViewById(R.id.button).performClick();
        SyncHost.idleUntil(() -> answer.result != null);

        assertEquals("demo", answer.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("demo-token-5f2c9a", answer.result.getString(AccountManager.KEY_AUTHTOKEN));
        // Sign-in also stored the account, so AccountUtil finds it by name.
        assertEquals("demo", AccountUtil.getAccount(context).name);
    }

    @Test
    public void getAuthTokenGivesStoredTokenElsePasswordFallbackElseSignIn() throws Exception {
        IAccountAuthenticator authenticator = bind();
        AccountManager manager = AccountManager.get(context);
        // Seeded account with a stored token, the same token sign-in returned above.
        Account withToken = SyncHost.addSeedAccount();
        Account passwordOnly = new Account("pwonly", type);
        // A password is set, though empty, and there is no token; this account is expected to get
        // "token" back together with its account type.
        manager.addAccountExplicitly(passwordOnly, "", null);
        Account neither = new Account("bare", type);
        // No password at all, so no token can be given and a sign-in intent comes back instead.
        manager.addAccountExplicitly(neither, null, null);

        Answer answer = new Answer();
        authenticator.getAuthToken(answer, withToken, type, new Bundle());
        assertEquals("demo-token-5f2c9a", answer.result.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("demo", answer.result.getString(AccountManager.KEY_ACCOUNT_NAME));

        // The same Answer is reused, and each result is read right after the call, so getAuthToken
        // answers before it returns.
        authenticator.getAuthToken(answer, passwordOnly, type, new Bundle());
        assertEquals("token", answer.result.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(type, answer.result.getString(AccountManager.KEY_ACCOUNT_TYPE));

        authenticator.getAuthToken(answer, neither, type, new Bundle());
        assertNull(answer.result.getString(AccountManager.KEY_AUTHTOKEN));
        Intent signIn = answer.result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(SyncAuthenticatorActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(type, signIn.getStringExtra("_accounttype"));
        // Unlike addAccount's intent, this one carries the account type and is not marked as new.
        assertFalse(signIn.getBooleanExtra("_new", false));
    }
}
