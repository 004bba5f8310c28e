/*
 * Runs the main screen with the seeded account through a first sync, the settings action and a
 * refresh that fails. The progress bar shows while the sync is pending and hides after it, the
 * default API URL is saved, the account name is shown and three stations are stored. The refresh
 * requests regions and stations, and the sync's sign-in error ends up as a toast.
 */
package com.ixrario.aqnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final SyncHost.StandIn standIn = new SyncHost.StandIn();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void mainScreenWithAccount() throws Exception {
        Account account = SyncHost.addSeedAccount();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View progress = activity.findViewById(R.id.progressbar);
        // The first sync is pending after setup, and the bar shows while it waits.
        SyncHost.idleUntil(() -> progress.getVisibility() == View.VISIBLE);

        assertTrue(SyncHost.runPendingSync());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(context.getString(R.string.url_api_base), PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_api_server_url), null));
        assertEquals("demo", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // One _stations row per station the sync returned.
        assertEquals(3, SyncTest.rows(context, "_stations", "_skey").size());

        Toolbar toolbar = activity.getToolbar();
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A refresh with a password the service refuses: the sync error is toasted.
        AccountManager.get(context).setPassword(account, "wrong");
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_refresh, 0));
        // The refresh's request is read back from Robolectric's content resolver status for this
        // account and authority.
        Bundle extras = ShadowContentResolver.getStatus(account, context.getString(R.string.auth_aquasprovider)).syncExtras;
        assertTrue(extras.getBoolean("sync_region") && extras.getBoolean("sync_station"));
        assertTrue(SyncHost.runPendingSync());
        assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
    }
}
