package com.ixrario.aqnet;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Looper;
import android.os.Process;

import aqweb.AqWebServer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a sync, as Android does it: Robolectric only records ContentResolver.requestSync,
 * so this binds SyncService and starts the recorded request through the binder its onBind returns.
 */
public final class SyncHost {
    private SyncHost() {}

    /** Starts the web service stand-in with the shipped seed and points the app's settings at it. */
    public static AqWebServer startStandIn() throws IOException {
        // The server URL uses whatever port the server reports after start.
        AqWebServer server = new AqWebServer(new File("stubs/aqweb/seed.json"), 0);
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        // This is the default shared preferences file. commit writes synchronously, so the URL is
        // stored before setServerUrl reads it.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_manual_web_api_server_url), "http://127.0.0.1:" + server.getPort())
                .commit();
        // "other" selects the manual URL stored above, as SyncRulesTest checks.
        SyncAdapter.setServerUrl(context, "other");
        return server;
    }

    /** Runs the stand-in (startStandIn) around each test. */
    public static class StandIn extends ExternalResource {
        private AqWebServer server;

        @Override
        protected void before() throws IOException {
            server = startStandIn();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Adds the seed's account as sign-in would, without the sign-in screen. */
    public static Account addSeedAccount() {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account("demo", context.getString(R.string.account_type));
        AccountManager manager = AccountManager.get(context);
        // The password and token match the seed's demo user; the token type equals the account
        // type.
        manager.addAccountExplicitly(account, "demo123", null);
        manager.setAuthToken(account, context.getString(R.string.account_type), "demo-token-5f2c9a");
        return account;
    }

    /** Signs the seed's account in and runs the region and station sync it requests. */
    public static void signInAndSyncStations() throws Exception {
        addSeedAccount();
        AccountUtil.requestSyncFor(RuntimeEnvironment.getApplication(), "sync_region", "sync_station");
        if (!runPendingSync()) {
            throw new AssertionError("no sync requested");
        }
    }

    /** The lifecycle of the site screen openSite opened last. */
    public static ActivityController<SiteActivity> siteController;

    /** Opens the site screen with the extras the map's info window puts, and runs the sync it requests. */
    public static SiteActivity openSite(String serNo, String aqlogId, String model) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SiteActivity.class)
                .putExtra("_siteid", serNo).putExtra("_aqlogid", aqlogId).putExtra("_model", model);
        // Static, so each openSite replaces the controller of the previous one.
        siteController = Robolectric.buildActivity(SiteActivity.class, intent).setup();
        SiteActivity activity = siteController.get();
        if (!runPendingSync()) {
            throw new AssertionError("no sync requested");
        }
        return activity;
    }

    /** Runs the pending sync request of the app's account, if any; returns whether one ran. */
    public static boolean runPendingSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Account account = AccountUtil.getAccount(context);
        String authority = context.getString(R.string.auth_aquasprovider);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        // Without an account or a recorded request nothing is bound, and this returns false.
        if (account == null || status == null || status.syncRequests == 0) {
            return false;
        }
        // Snapshot of the request count taken before the sync runs. Subtracting only this count
        // leaves later requests pending.
        final int requests = status.syncRequests;
        SyncStatusShadow.notifyObservers();
        // Each test is a new app on Android, but Robolectric keeps static fields: drop the adapter
        // SyncService keeps, or it would still use an earlier test's context (and server).
        ReflectionHelpers.setStaticField(SyncService.class, "syncAdapter", null);
        SyncService service = Robolectric.setupService(SyncService.class);
        // This is the action the system binds with to reach a sync adapter.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                service.onBind(new Intent("android.content.SyncAdapter")));
        final CountDownLatch finished = new CountDownLatch(1);
        // Android's sync manager calls the adapter as the system, which startSync checks.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() {}

            @Override public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, authority, account, status.syncExtras);
        // Reset right after startSync so later binder calls in the test are not seen as system
        // calls.
        ShadowBinder.reset();
        // The sync finishes on another thread; idling the main looper lets anything it posts to
        // the main thread run.
        idleUntil(() -> finished.getCount() == 0);
        // Requests made while the sync ran stay pending, as on Android.
        status.syncRequests -= requests;
        SyncStatusShadow.notifyObservers();
        // Delivers callbacks that observers posted after the status changed.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Idles the main looper with short sleeps until the condition holds (loaders and tasks run on real threads). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 s so a condition that never holds fails the test instead of hanging
        // it.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // Sleeps 20 ms so real background threads can make progress between idles.
            Thread.sleep(20);
        }
    }
}
