/*
 * Opens the settings screen and taps its preference rows by position. Rows 0 and 1 pick the
 * server, row 2 removes the account, row 3 places a call after a permission request, row 4
 * relaunches the main screen and row 5 shows the version. Tests reach the list through open, which
 * builds the activity, and list, which lets the main looper run so the PreferenceFragment is
 * attached before its ListView is read. setUp adds a seed account so that account removal can be
 * observed.
 */
package com.ixrario.aqnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final SyncHost.StandIn standIn = new SyncHost.StandIn();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SyncHost.addSeedAccount();
    }

    /**
     * This is the extra key under which the permission request intent lists the asked permissions.
     * callUs reads it from the request and puts it back into the reply.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    /** Opens the settings screen as the main menu does and returns its preference list. */
    private ListView open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        return list();
    }

    /** The preference list of the current settings screen, once its fragment is shown. */
    private ListView list() {
        // Idling first lets the pending fragment transaction run; without it, findFragmentById
        // could still return null.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    /** Taps row i of the preference list, as a user would. */
    private Preference tap(ListView list, int i) {
        // The row view comes fresh from the adapter, so the click does not depend on the list
        // having laid out its children.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        return (Preference) list.getAdapter().getItem(i);
    }

    @Test
    public void serverChoicesSetWebApiUrlAndRemoveAccounts() throws Exception {
        ListView list = open();
        // Row 0 is a free-text server entry, confirmed below with its dialog's positive button.
        EditTextPreference manual = (EditTextPreference) tap(list, 0);
        manual.getEditText().setText("http://127.0.0.1:9");
        ((AlertDialog) manual.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The entered base gains the /app/aqwebservice.asmx service path, while the summary shows
        // the text exactly as typed.
        assertEquals("http://127.0.0.1:9/app/aqwebservice.asmx", SyncAdapter.getServerUrl(context));
        assertEquals("http://127.0.0.1:9", manual.getSummary());
        assertNull(AccountUtil.getAccount(context));

        // The account is added again so the listed choice can be shown to remove it too.
        SyncHost.addSeedAccount();
        DialogPreference listed = (DialogPreference) tap(list, 1);
        ListView choices = ((AlertDialog) listed.getDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AccountUtil.getAccount(context));
    }

    @Test
    public void removeAccountClearsLocalDataAndToasts() throws Exception {
        // The tables are filled first so that the removal has rows to clear.
        AccountUtil.requestSyncFor(context, "sync_region", "sync_station");
        assertTrue(SyncHost.runPendingSync());
        assertEquals(3, SyncTest.rows(context, "_stations", "_skey").size());

        ListView list = open();
        // No idle follows the click, so the finishing flag is checked before any queued work runs.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertTrue(settings.isFinishing());
        controller.pause().stop().destroy(); // the screen is gone before the removal completes

        // The test waits for both the account's disappearance and the toast, because removal
        // completes only after the activity is destroyed.
        SyncHost.idleUntil(() -> AccountUtil.getAccount(context) == null && ShadowToast.getLatestToast() != null);
        assertEquals("Account removed", ShadowToast.getTextOfLatestToast());
        for (String table : new String[] {"_region", "_stations", "_sensor"}) {
            // The table name serves as the assertion message, so a failure says which table kept
            // rows.
            assertEquals(table, 0, SyncTest.rows(context, table, "_id").size());
        }
    }

    /** Taps "call us" and answers the permission request the app starts, as the host would. */
    private void callUs(ListView list, int grant) {
        tap(list, 3);
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertEquals(Manifest.permission.CALL_PHONE, ask.getStringArrayExtra(NAMES)[0]);
        // Only a grant changes the shadow application's permissions; a denial just sends the
        // result array.
        if (grant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        }
        shadowOf(settings).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(NAMES, new String[] {Manifest.permission.CALL_PHONE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callUsAsksForPermissionThenDials() {
        ListView list = open();
        callUs(list, PackageManager.PERMISSION_DENIED);
        // After a denial, no call intent is started.
        assertNull(shadowOf(settings).getNextStartedActivity());

        callUs(list, PackageManager.PERMISSION_GRANTED);
        Intent call = shadowOf(settings).getNextStartedActivity();
        // After a grant, the next started activity is an ACTION_CALL on a tel: URI.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15555550100", call.getDataString());
    }

    @Test
    public void versionShownAndMapSelectorRelaunchesApp() {
        open();
        // Recreation replaces the fragment, so list() is called again to get the new activity's
        // list.
        settings = controller.recreate().get(); // rotated
        ListView list = list();
        assertEquals("1.0", ((Preference) list.getAdapter().getItem(5)).getSummary());

        tap(list, 4);
        Intent relaunch = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The relaunch intent must carry FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
