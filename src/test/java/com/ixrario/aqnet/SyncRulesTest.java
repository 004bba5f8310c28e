package com.ixrario.aqnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    /**
     * Base shared by the listed servers; the key passed to setServerUrl picks the path under it.
     */
    private static final String LISTED = "http://203.0.113.143:8080/";
    @Rule
    public final SyncHost.StandIn standIn = new SyncHost.StandIn();
    private Context context;
    private String manual;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        manual = SyncAdapter.getManualServerUrl(context);
    }

    @Test
    public void buildApiUrlNamesEachApisParameters() {
        // Each case pairs an API name with the parameter names it must send, in order.
        String[][] cases = {
            {"GetAPPRTURegionSite", "User,Pwd,Region_id"},
            {"SaveAPPMaintenanceData", "User,Pwd,AqLogID,op_name,Description,Note"},
            {"GetAPPRTULogData", "User,Pwd,AqLogID,StartTime,EndTime,Sensor_String"},
            {"GetAPPRTULogData1000", "User,Pwd,AqLogID,StartTime,EndTime,Sensor_ID"},
            {"GetAPPRTUOPData", "User,Pwd,AqLogID,Addr_Array"},
            {"SetAPPRTUOPData", "User,Pwd,AqLogID,Write_Array"},
            {"GetAPPRTUOPFunc", "User,Pwd,AqLogID,Func_ID,Func_Item,Func_Data"},
            {"SetAPPRTUOPFunc", "User,Pwd,AqLogID,Func_ID,Func_Item,Func_Data"},
            {"GetAPPRTUAlarmData", "User,Pwd,AqLogID,StartTime,EndTime"},
        };
        for (String[] c : cases) {
            String[] names = c[1].split(",");
            String[] values = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                // Values contain a space, a comma and an ampersand, so parsing the URL back shows
                // they were encoded; for example value 0 is "v 0,&".
                values[i] = "v " + i + ",&";
            }
            Uri url = Uri.parse(SyncAdapter.buildApiUrl(context, c[0], values));
            // With the query cleared, the URL must be the manual base, the service path and the
            // API name.
            assertEquals(manual + "/app/aqwebservice.asmx/" + c[0], url.buildUpon().clearQuery().build().toString());
            // Joining the parsed names checks both the names and their order; the API name is the
            // failure message.
            assertEquals(c[0], c[1], TextUtils.join(",", url.getQueryParameterNames()));
            assertEquals(values[names.length - 1], url.getQueryParameter(names[names.length - 1]));
        }
    }

    @Test
    public void setServerUrlPicksListedOrManualServer() {
        // "143" maps to the app path, "141" and "142" to a path of their own name, and any other
        // key to the manual server.
        SyncAdapter.setServerUrl(context, "143");
        assertEquals(LISTED + "app/aqwebservice.asmx", SyncAdapter.getServerUrl(context));
        SyncAdapter.setServerUrl(context, "141");
        assertEquals(LISTED + "141/aqwebservice.asmx", SyncAdapter.getServerUrl(context));
        SyncAdapter.setServerUrl(context, "142");
        assertEquals(LISTED + "142/aqwebservice.asmx", SyncAdapter.getServerUrl(context));
        SyncAdapter.setServerUrl(context, "other");
        assertEquals(manual + "/app/aqwebservice.asmx", SyncAdapter.getServerUrl(context));
    }

    @Test
    public void buildPhotoUrlMapsEachServerToItsPhotoHost() {
        String[][] cases = {
            {"141", "http://203.0.113.141/aqweb/photo/501/a.png"},
            {"142", "http://203.0.113.142/aqweb/photo/501/a.png"},
            {"143", "http://203.0.113.143/aqweb/photo/501/a.png"},
            {"other", manual + "/app/aqwebservice.asmx/501/a.png"},
        };
        for (String[] c : cases) {
            SyncAdapter.setServerUrl(context, c[0]);
            assertEquals(c[1], SyncAdapter.buildPhotoUrl(context, "501", "a.png"));
        }
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_web_api_server_url), LISTED + "88/aqwebservice.asmx").commit();
        assertEquals("http://203.0.113.88/aqweb/photo/501/a.png", SyncAdapter.buildPhotoUrl(context, "501", "a.png"));
    }

    @Test
    public void resultAnswerIsToastedAsSyncError() throws Exception {
        Account account = new Account("demo", context.getString(R.string.account_type));
        AccountManager.get(context).addAccountExplicitly(account, "wrong", null);
        AccountManager.get(context).setAuthToken(account, account.type, "demo-token-5f2c9a");
        // Setting up MainActivity requests the first sync and shows its failure as a toast.
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(SyncHost.runPendingSync());
        assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
        // The failed sync stores no regions.
        assertTrue(SyncTest.rows(context, "_region", "_rkey").isEmpty());
    }

    @Test
    public void logDataResultMeansNoDataNotError() throws Exception {
        SyncHost.addSeedAccount();
        // Registered by hand because no activity is started here to show sync errors.
        new SyncErrorToaster(context).register();
        Bundle extras = new Bundle();
        extras.putBoolean("sync_history", true);
        // station 20160003 logs no Pressure1: the stand-in answers {"Result": "No data"}
        extras.putString("sync_history_params", "20160003/Pressure1/h,20160001/Pressure1/h");
        AccountUtil.requestSync(context, extras);

        assertTrue(SyncHost.runPendingSync());
        // Only the station that has data gets a history row, and the No data answer raises no
        // toast.
        assertEquals(Arrays.asList("20160001/Pressure1/h"), SyncTest.rows(context, "_history", "_key"));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
