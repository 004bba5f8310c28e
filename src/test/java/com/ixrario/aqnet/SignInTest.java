/*
 * Drives the sign-in screen. signIn fills the account and password, clicks the login button, then
 * waits until the activity finishes or a toast appears, one of which ends every attempt. A success
 * must leave an account with its password and auth token, automatic sync for the provider
 * authority, and a first sync of regions and stations. A wrong password must leave no account and
 * the button usable again.
 */
package com.ixrario.aqnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final SyncHost.StandIn standIn = new SyncHost.StandIn();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
    }

    private SyncAuthenticatorActivity signIn(String account, String password, boolean pauseWhileRunning) throws Exception {
        Intent intent = new Intent(context, SyncAuthenticatorActivity.class).putExtra("_new", true);
        ActivityController<SyncAuthenticatorActivity> controller = Robolectric.buildActivity(SyncAuthenticatorActivity.class, intent).setup();
        final SyncAuthenticatorActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.account)).setText(account);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // performClick returns true only when a click listener handled the tap.
        assertTrue(activity.findViewById(R.id.button).performClick());
        if (pauseWhileRunning) {
            // Pausing right after the click checks that the login result still reaches a screen
            // that is no longer resumed.
            controller.pause();
        }
        // Waiting on either condition keeps both the success path and the failure path from
        // stalling the test.
        SyncHost.idleUntil(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void signInAddsAccountWithTokenAndRequestsSync() throws Exception {
        SyncAuthenticatorActivity activity = signIn("demo", "demo123", false);

        assertTrue(activity.isFinishing());
        Account account = AccountUtil.getAccount(context);
        AccountManager manager = AccountManager.get(context);
        assertEquals("demo", account.name);
        assertEquals("demo123", manager.getPassword(account));
        // The token is stored under the account type string, the same key that peekAuthToken is
        // given here.
        assertEquals("demo-token-5f2c9a", manager.peekAuthToken(account, context.getString(R.string.account_type)));
        String authority = context.getString(R.string.auth_aquasprovider);
        assertTrue(ContentResolver.getSyncAutomatically(account, authority));
        Bundle extras = ShadowContentResolver.getStatus(account, authority).syncExtras;
        // The first sync must ask for both regions and stations.
        assertTrue(extras.getBoolean("sync_region") && extras.getBoolean("sync_station"));
    }

    @Test
    public void wrongPasswordShowsResultAndAddsNoAccount() throws Exception {
        // the screen is left while the login runs; its answer still arrives
        SyncAuthenticatorActivity activity = signIn("demo", "wrong", true);

        assertFalse(activity.isFinishing());
        // After a failure, the button is enabled again so the user can retry.
        assertTrue(activity.findViewById(R.id.button).isEnabled());
        assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
        assertNull(AccountUtil.getAccount(context));
    }

    @Test
    public void loginEnabledOnlyWithAccountAndPassword() {
        SyncAuthenticatorActivity activity = Robolectric.buildActivity(SyncAuthenticatorActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.account)).setText("demo");
        // An account name alone is not enough; only a non-empty password as well enables the
        // button.
        assertFalse(activity.findViewById(R.id.button).isEnabled());
        ((EditText) activity.findViewById(R.id.password)).setText("x");
        assertTrue(activity.findViewById(R.id.button).isEnabled());
    }
}
