/*
 * Runs the account sync against a web service for remote units and stores the results in
 * IxrarioProvider tables. onPerformSync first pushes local rows marked pending (_record below
 * zero) for maintenance, controls and operations. It then downloads regions and stations, sensors,
 * live values, history, alarms, maintenance, photos, controls and operations, each only when its
 * flag in the sync extras is set. Every request URL comes from buildApiUrl, which combines the
 * base URL saved in preferences, the API name and positional query values that start with the
 * account name and password. fetchJson turns a reply holding "Result" into an exception, or into
 * null for log-data APIs. Any exception ends the sync and is counted in the SyncResult.
 */
package com.ixrario.aqnet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

import lib.json.JsonArray;
import lib.json.JsonException;
import lib.json.JsonObject;
import lib.json.JsonParser;

/**
 * Holds one ContentResolver and three date formats that all the sync methods share.
 * SimpleDateFormat keeps mutable state, so these fields must not be used by several threads at
 * once.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Connect and read timeout used by fetchJson, in milliseconds: 180000 ms is three minutes. The
     * upload methods set their own timeouts on their connections.
     */
    private final int timeout = 180000;
    /**
     * Taken from the constructor's context. Every table read, write and change notification in
     * this class goes through it.
     */
    ContentResolver resolver;

    /**
     * Writes history points as ISO text in GMT, with milliseconds and a literal Z.
     */
    private SimpleDateFormat utcFormat; // yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
    /**
     * Parses the times the server sends (sample, log, alarm start and end, maintenance) as a fixed
     * UTC+8 wall clock, whatever the device zone is.
     */
    private SimpleDateFormat localFormat; // yyyy-MM-dd HH:mm:ss
    /**
     * Formats the start and end values sent in queries. No zone is set on it, so it uses the
     * device default zone.
     */
    private SimpleDateFormat compactFormat; // yyyyMMddHHmmss

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        resolver = context.getContentResolver();

        utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        localFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

        compactFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    }

    /**
     * Returns the web API base URL from the app's default preferences file, or the
     * url_web_api_base resource when the key is unset. MODE_MULTI_PROCESS makes the file be
     * rechecked on disk, so a value written by another process is seen.
     */
    public static String getServerUrl(Context context) {
        // preferences
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        return preferences.getString(context.getString(R.string.pref_web_api_server_url), context.getString(R.string.url_web_api_base));
    }

    /**
     * Blocks until AccountManager finishes the token request, so it must run off the main thread.
     * A null account returns null without asking. notifyAuthFailure is false, so no notification
     * is posted if the authenticator needs the user.
     */
    public static String getAuthToken(Context context, Account account) throws AuthenticatorException, OperationCanceledException, IOException {
        String authToken = null;

        if (account != null) {
            String type = context.getString(R.string.account_type);
            AccountManagerFuture<Bundle> future = AccountManager.get(context).getAuthToken(account, type, null, false, null, null);

            Bundle bundle = future.getResult();
            authToken = bundle.get(AccountManager.KEY_AUTHTOKEN).toString();
        }

        return authToken;
    }

    /**
     * Builds the URL of a photo file. If the saved server URL starts with one of four known
     * prefixes, the matching fixed photo base is used; otherwise the server URL itself is the
     * base. Directory and filename are appended as path segments, and appendPath encodes each one,
     * so a slash inside filename becomes %2F rather than a new level.
     */
    public static String buildPhotoUrl(Context context, String directory, String filename) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        String serverUrl = preferences.getString(context.getString(R.string.pref_web_api_server_url), context.getString(R.string.url_web_api_base));

        String baseUrl;
        if (serverUrl.startsWith("http://203.0.113.143:8080/141")) {
            baseUrl = "http://203.0.113.141/aqweb/photo";
        } else if (serverUrl.startsWith("http://203.0.113.143:8080/142")) {
            baseUrl = "http://203.0.113.142/aqweb/photo";
        } else if (serverUrl.startsWith("http://203.0.113.143:8080/app")) {
            baseUrl = "http://203.0.113.143/aqweb/photo";
        } else if (serverUrl.startsWith("http://203.0.113.143:8080/88")) {
            baseUrl = "http://203.0.113.88/aqweb/photo";
        } else {
            baseUrl = serverUrl;
        }

        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendPath(directory);
        builder.appendPath(filename);

        return builder.build().toString();
    }

    /**
     * Appends the API name as a path segment to the saved base URL. It then pairs each value in
     * params with the query key at the same position in the key list chosen for that API. Passing
     * fewer values than keys simply leaves the trailing keys out. Passing more raises
     * ArrayIndexOutOfBoundsException.
     */
    public static String buildApiUrl(Context context, String apiName, String... params) {
        // preferences
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        String baseUrl = preferences.getString(context.getString(R.string.pref_web_api_server_url), context.getString(R.string.url_web_api_base));

        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendPath(apiName);

        // query parameter names for each API
        String[] keys;
        if ("GetAPPRTURegionSite".equals(apiName)) {
            keys = new String[]{"User", "Pwd", "Region_id"};
        } else if ("SaveAPPMaintenanceData".equals(apiName)) {
            keys = new String[]{"User", "Pwd", "AqLogID", "op_name", "Description", "Note"};
        } else if ("GetAPPRTULogData".equals(apiName)) {
            keys = new String[]{"User", "Pwd", "AqLogID", "StartTime", "EndTime", "Sensor_String"};
        } else if ("GetAPPRTULogData1000".equals(apiName)) {
            keys = new String[]{"User", "Pwd", "AqLogID", "StartTime", "EndTime", "Sensor_ID"};
        } else if ("GetAPPRTUOPData".equals(apiName)) {
            keys = new String[]{"User", "Pwd", "AqLogID", "Addr_Array"};
        } else if ("SetAPPRTUOPData".equals(apiName)) {
            keys = new String[]{"User", "Pwd", "AqLogID", "Write_Array"};
        } else if ("GetAPPRTUOPFunc".equals(apiName) || "SetAPPRTUOPFunc".equals(apiName)) {
            keys = new String[]{"User", "Pwd", "AqLogID", "Func_ID", "Func_Item", "Func_Data"};
        } else {
            // APIs not listed above fall back to this list, for example GetAPPRTURegion,
            // GetAPPRTUAlarmData and GetAPPRTUJpegData. syncAlarms passes user, pwd, sk, sk and a
            // time, which yields User, Pwd, AqLogID=sk, StartTime=sk and EndTime=time.
            keys = new String[]{"User", "Pwd", "AqLogID", "StartTime", "EndTime"};
        }
        // appendQueryParameter encodes each value, so a password containing & or = still arrives
        // as one value.
        for (int i = 0; i < params.length; ++i) {
            builder.appendQueryParameter(keys[i], params[i]);
        }

        return builder.build().toString();
    }

    /**
     * Reads the whole stream into one string. The \A delimiter matches only at the start of input,
     * so the first token runs to the end. An empty stream gives an empty string. The stream is not
     * closed here; the callers close it after this returns.
     */
    public static String readStream(InputStream stream) {
       Scanner s = new Scanner(stream).useDelimiter("\\A");
       return s.hasNext() ? s.next() : "";
    }

    /**
     * Saves the base URL for a region code. "143" takes url_web_api_143, and "141" or "142" is
     * filled into the url_web_api format. Any other value, null included, takes the manual URL
     * preference plus "/app/aqwebservice.asmx". apply updates memory at once and writes to disk
     * later.
     */
    public static void setServerUrl(Context context, String region) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        String key = context.getString(R.string.pref_web_api_server_url);

        if ("143".equals(region)) {
            preferences.edit().putString(key, context.getString(R.string.url_web_api_143)).apply();
        } else if ("141".equals(region) || "142".equals(region)) {
            preferences.edit().putString(key, String.format(context.getString(R.string.url_web_api), region)).apply();
        } else {
            String manualBaseUrl = preferences.getString(context.getString(R.string.pref_manual_web_api_server_url), context.getString(R.string.url_manual_web_api_base));
            preferences.edit().putString(key, manualBaseUrl + "/app/aqwebservice.asmx").apply();
        }
    }

    /**
     * Returns the manually entered server base URL, or url_manual_web_api_base when none is saved.
     * setServerUrl reads the same key.
     */
    public static String getManualServerUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        return preferences.getString(context.getString(R.string.pref_manual_web_api_server_url), context.getString(R.string.url_manual_web_api_base));
    }

    /**
     * Reads the account name from the result bundle of a blocking getAuthToken request.
     * onPerformSync sends this name as the User value of every API call. A null account returns
     * null.
     */
    public static String getAuthAccount(Context context, Account account) throws AuthenticatorException, OperationCanceledException, IOException {
        String authAccount = null;

        if (account != null) {
            String type = context.getString(R.string.account_type);
            AccountManagerFuture<Bundle> future = AccountManager.get(context).getAuthToken(account, type, null, false, null, null);

            Bundle bundle = future.getResult();
            authAccount = bundle.get(AccountManager.KEY_ACCOUNT_NAME).toString();
        }

        return authAccount;
    }

    /**
     * Returns the password AccountManager stores for the account, or null for a null account.
     * onPerformSync passes it on as the Pwd query value.
     */
    public static String getPassword(Context context, Account account) {
        String password = null;

        if (account != null) {
            AccountManager manager = AccountManager.get(context);
            password = manager.getPassword(account);
        }

        return password;
    }

    /**
     * Downloads a URL and parses the body as a JSON object. A reply with a "Result" key is an
     * error answer. For URLs containing GetAPPRTULogData, which includes GetAPPRTULogData1000, it
     * becomes null, so syncHistory stores nothing. For every other API it is thrown as a
     * JsonException carrying the result text.
     */
    protected JsonObject fetchJson(String url) throws IOException {
        JsonObject json = null;

        URL aqasUrl = new URL(url);
        URLConnection connection = aqasUrl.openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        // HttpURLConnection throws an IOException here for an HTTP error status, such as
        // FileNotFoundException for 404, so such replies never reach the parser.
        InputStream is = connection.getInputStream();
        String content = readStream(is);
        is.close();

        json = JsonParser.parse(content);

        if (json.has("Result")) {
            if (!url.contains("GetAPPRTULogData")) {
                throw new JsonException(json.optString("Result"));
            } else {
                json = null;
            }
        }

        return json;
    }

    /**
     * Inserts one station row per unit of a region into uri. It only inserts and never deletes, so
     * syncRegions empties the table beforehand. Units are read from keys RTU_1 to RTU_n, with n
     * taken from TotalRTU.
     */
    protected void syncRtuSites(Uri uri, String user, String pwd, String regionId) throws IOException {
        final String apiName = "GetAPPRTURegionSite";
        String url = buildApiUrl(getContext(), apiName, user, pwd, regionId);

        JsonObject json = fetchJson(url);

        if (json != null) {
            json = json.getJsonObject("RTU_Data").getJsonObject("RTU_List");

            int numOfSites = json.getInt("TotalRTU");

            for (int i = 0; i < numOfSites; ++i) {
                String record = "RTU_" + (i + 1);

                JsonObject node = json.getJsonObject(record);

                ContentValues values = new ContentValues();
                values.put("_skey", node.getLong("SerNo"));
                values.put("_aqlogid", node.getLong("AqlogID"));
                values.put("_name", node.getString("AliasName"));
                values.put("_region", regionId);
                values.put("_model", node.getString("ModelNo"));

                // The first two comma-separated parts are swapped: "121.5,25.0,12" is stored as
                // "25.0,121.5". A value with no comma throws ArrayIndexOutOfBoundsException.
                String[] gpsXyz = node.getString("GPS_XYZ").split(",");
                values.put("_pos", gpsXyz[1] + "," + gpsXyz[0]);

                resolver.insert(uri, values);
            }
        }
    }

    /**
     * Rebuilds the region and station tables. Both are emptied first, because syncRtuSites only
     * inserts. For each entry R1 to Rn (n from Region_count), the region's units are fetched
     * before the region row is inserted. Observers are notified only after all regions are loaded.
     */
    protected void syncRegions(String user, String pwd) throws IOException {
        final String apiName = "GetAPPRTURegion";
        String url = buildApiUrl(getContext(), apiName, user, pwd);

        JsonObject json = fetchJson(url);

        if (json != null) {
            Uri regionUri = IxrarioProvider.buildContentUri("_region");

            resolver.delete(regionUri, null, null);

            Uri stationUri = IxrarioProvider.buildContentUri("_stations");

            resolver.delete(stationUri, null, null);

            json = json.getJsonObject("RTU_Data").getJsonObject("Region");

            int numOfRegions = json.getInt("Region_count");

            for (int i = 0; i < numOfRegions; ++i) {
                String node = "R" + (i + 1);
                String restItem = json.getString(node);

                // Each entry looks like "Name=North,ID=7". The part before the first comma gives
                // the name and the part after gives the key, each taken as the text after '='.
                // Here that gives "North" and "7".
                String[] fields = restItem.split(",");

                // assume each field has 'key=value' pattern
                String[] regionName = fields[0].split("=");
                String[] regionKey = fields[1].split("=");

                // request station list
                syncRtuSites(stationUri, user, pwd, regionKey[1]);

                ContentValues values = new ContentValues();
                values.put("_rkey", regionKey[1]);
                values.put("_name", regionName[1]);

                resolver.insert(regionUri, values);
            }

            resolver.notifyChange(regionUri, null, false);

            resolver.notifyChange(stationUri, null, false);
        }
    }

    /**
     * Refreshes the live dashboard values. With records null, the whole _dash table is cleared and
     * every station is fetched with a null model, so no fixed pressure rows are added. Otherwise
     * records is a single station key whose model is read from _stations, and only that site is
     * refreshed. The table and three further URIs are then notified.
     */
    protected void syncDashboard(String user, String pwd, String records) throws IOException {
        Uri dashUri = IxrarioProvider.buildContentUri("_dash");

        if (records == null) {
            resolver.delete(dashUri, null, null);
        }

        if (records == null) {
            Uri stationUri = IxrarioProvider.buildContentUri("_stations");

            Cursor cursor = resolver.query(stationUri, null, null, null, null);

            // The do-while body runs only when moveToFirst found a row, so an empty station table
            // makes no request.
            if (cursor.moveToFirst())
            do {
                String station = cursor.getString(cursor.getColumnIndex("_skey"));

                syncRealValues(user, pwd, station, null);
            } while (cursor.moveToNext());

            cursor.close();
        } else {
            Uri stationUri = IxrarioProvider.buildContentUri("_stations");

            Cursor cursor = resolver.query(stationUri, null,
                    "_skey=?", new String[]{records}, null);
            // The given key must have a _stations row. Without one, moveToFirst returns false and
            // getString throws.
            cursor.moveToFirst();

            syncRealValues(user, pwd, records, cursor.getString(cursor.getColumnIndex("_model")));

            cursor.close();
        }

        Uri[] uris = {
                dashUri,
                IxrarioProvider.buildContentUri("_vdashf"),
                IxrarioProvider.buildContentUri("_vdashs"),
                IxrarioProvider.buildContentUri("_vfield"),
        };

        for (Uri u : uris) {
            resolver.notifyChange(u, null, false);
        }

        // query the dashboard table once more after the refresh
        Uri firstUri = IxrarioProvider.buildContentUri("_dash");
        Cursor first = resolver.query(firstUri, null, null, null, null);
        first.moveToFirst();
        first.close();
    }

    /**
     * Replaces one site's _dash rows with its current readings. Each key under RealTimeData.Data
     * except GPS becomes one row. The name, max, value, min and unit fields are each read in their
     * own try, so a missing field only leaves that column unset and logs it. All rows share the
     * parsed SampleTime as _stamp, or 0 when it fails to parse.
     */
    protected void syncRealValues(String user, String pwd, String sk, String model) throws IOException {
        final String apiName = "GetAPPRTURealValue";
        String url = buildApiUrl(getContext(), apiName, user, pwd, sk);

        JsonObject json = fetchJson(url);

        if (json != null) {
            Uri dashboardUri = IxrarioProvider.buildContentUri("_dash");

            // The delete comes after the fetch, so a reply that makes fetchJson throw leaves the
            // site's previous rows in place.
            resolver.delete(dashboardUri,
                    "_site=?", new String[]{sk});

            long stamp;
            JsonObject data = json.getJsonObject("RealTimeData").getJsonObject("Data");

            try {
                Date date = localFormat.parse(json.getJsonObject("RealTimeData").getString("SampleTime"));
                stamp = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                stamp = 0L;
            }

            Iterator<String> keys = data.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                if ("GPS".equals(key)) {
                    continue;
                }

                JsonObject node = data.getJsonObject(key);

                ContentValues values = new ContentValues();
                values.put("_site", sk);
                values.put("_key", key);
                try {
                    values.put("_title", node.getString("name"));
                } catch (Exception e) {
                    // When name is missing, only the Battery and GPRS_strength keys get a fixed
                    // title; other keys keep no title.
                    if ("Battery".equals(key)) {
                        values.put("_title", "Battery");
                    } else if ("GPRS_strength".equals(key)) {
                        values.put("_title", "GPRSstrength");
                    }
                    Log.e("SyncAdapter", e.toString());
                }
                try {
                    values.put("_max", node.getDouble("max"));
                } catch (Exception e) {
                    Log.e("SyncAdapter", e.toString());
                }
                try {
                    // The Battery value is the first space-separated token of percentage and is
                    // stored as text: "87 %" gives "87".
                    if ("Battery".equals(key)) {
                        values.put("_value", node.getString("percentage").split(" ")[0]);
                    } else {
                        values.put("_value", node.getDouble("value"));
                    }
                } catch (Exception e) {
                    Log.e("SyncAdapter", e.toString());
                }
                try {
                    values.put("_min", node.getDouble("min"));
                } catch (Exception e) {
                    Log.e("SyncAdapter", e.toString());
                }
                try {
                    values.put("_unit", node.getString("unit"));
                } catch (Exception e) {
                    // Unit defaults mirror the title defaults: % for Battery, dBm for
                    // GPRS_strength, and none for other keys.
                    if ("Battery".equals(key)) {
                        values.put("_unit", "%");
                    } else if ("GPRS_strength".equals(key)) {
                        values.put("_unit", "dBm");
                    }
                    Log.e("SyncAdapter", e.toString());
                }
                values.put("_stamp", stamp);

                resolver.insert(dashboardUri, values);
            }

            // Models of class 1 get two extra zero rows. model is null during a full refresh, so
            // these rows appear only when a single site is refreshed.
            if (model != null && classifyModel(model) == 1) {
                // fixed outlet pressure row
                ContentValues values = new ContentValues();
                values.put("_site", sk);
                values.put("_key", "Pressure1");
                values.put("_title", "出水壓力");
                values.put("_max", 0);
                values.put("_value", 0);
                values.put("_min", 0);
                values.put("_unit", "Kgf/cm2");
                values.put("_stamp", stamp);

                resolver.insert(dashboardUri, values);

                // fixed inlet pressure row
                values.put("_site", sk);
                values.put("_key", "Pressure2");
                values.put("_title", "進水壓力");
                values.put("_max", 0);
                values.put("_value", 0);
                values.put("_min", 0);
                values.put("_unit", "Kgf/cm2");
                values.put("_stamp", stamp);

                resolver.insert(dashboardUri, values);
            }
        }
    }

    /**
     * Computes when a cached history series expires: the current time in whole seconds plus a
     * lifetime chosen by the key's duration. The lifetimes are h 60 s, h8 600 s, d 1800 s, w 18000
     * s, m 43200 s, m3 86400 s, m6 259200 s and y 604800 s. A key without three parts, or with any
     * other duration, expires immediately. For "12/Flow/d" the result is now plus 1800 s, returned
     * in milliseconds with the sub-second part dropped.
     */
    protected long computeExpireMillis(String historyKey) {
        Calendar cal = Calendar.getInstance(Locale.getDefault());

        long expired = cal.getTimeInMillis() / 1000;

        String[] fields = historyKey.split("/");

        if (fields.length == 3) {
            String duration = fields[2];

            if ("h".equals(duration)) {
                expired += 60;
            } else if ("h8".equals(duration)) {
                expired += 600;
            } else if ("d".equals(duration)) {
                expired += 1800;
            } else if ("w".equals(duration)) {
                expired += 18000;
            } else if ("m".equals(duration)) {
                expired += 43200;
            } else if ("m3".equals(duration)) {
                expired += 86400;
            } else if ("m6".equals(duration)) {
                expired += 259200;
            } else if ("y".equals(duration)) {
                expired += 604800;
            }
        }

        return expired * 1000;
    }

    /**
     * Rebuilds the _sensor table from LogItemIndex, keeping only keys that start with "Id_". For
     * example "Id_3" is stored with its display name. syncHistory later maps a name back to the
     * number after the underscore.
     */
    protected void syncSensors(String user, String pwd) throws IOException {
        final String apiName = "GetAPPLogItemIndex";
        String url = buildApiUrl(getContext(), apiName, user, pwd);

        JsonObject json = fetchJson(url);

        if (json != null) {
            Uri sensorUri = IxrarioProvider.buildContentUri("_sensor");

            resolver.delete(sensorUri, null, null);

            json = json.getJsonObject("LogItemIndex");

            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                if (key.startsWith("Id_")) {
                    ContentValues values = new ContentValues();
                    values.put("_index", key);
                    values.put("_name", json.getString(key));

                    resolver.insert(sensorUri, values);
                }
            }

            resolver.notifyChange(sensorUri, null, false);
        }
    }

    /**
     * Fetches one history series for a key of the form site/sensor/duration and stores it in
     * _history as JSON text of points with an expiry time. The sensor name is looked up in _sensor
     * to get its numeric id ("Id_12" gives "12"). If several rows match, the last one wins; if
     * none match, the id stays "1". The window ends now and starts one period earlier, set by the
     * duration.
     */
    protected void syncHistory(String user, String pwd, String historyKey) throws IOException {
        Log.d("SyncAdapter", "GetAPPRTULogData - start");

        final String apiName = "GetAPPRTULogData1000";

        // historyKey = site/sensor/duration
        String[] fields = historyKey.split("/");

        // convert sensor key to index
        Uri sensorUri = IxrarioProvider.buildContentUri("_sensor");

        Cursor sensorCursor = resolver.query(sensorUri, null,
                "_name=?", new String[]{fields[1]}, null);

        String sensorId = "1";

        while (sensorCursor.moveToNext()) {
            String index = sensorCursor.getString(sensorCursor.getColumnIndex("_index"));
            // Id_1
            String[] idFields = index.split("_");
            sensorId = idFields[1];
        }

        sensorCursor.close();

        // determine start datetime
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();

        if (fields.length == 3) {
            String duration = fields[2];

            if ("h".equals(duration)) {
                startDate.add(Calendar.HOUR, -1);
            } else if ("h8".equals(duration)) {
                startDate.add(Calendar.HOUR, -8);
            } else if ("d".equals(duration)) {
                startDate.add(Calendar.DATE, -1);
            } else if ("w".equals(duration)) {
                // Adding -7 to DAY_OF_WEEK moves the date back seven days, the same as one week.
                startDate.add(Calendar.DAY_OF_WEEK, -7);
            } else if ("m".equals(duration)) {
                startDate.add(Calendar.MONTH, -1);
            } else if ("m3".equals(duration)) {
                startDate.add(Calendar.MONTH, -3);
            } else if ("m6".equals(duration)) {
                startDate.add(Calendar.MONTH, -6);
            } else if ("y".equals(duration)) {
                startDate.add(Calendar.YEAR, -1);
            }
        }

        // Both window ends are formatted as yyyyMMddHHmmss in the device zone, while the times in
        // the reply are read as UTC+8.
        String startDateText = compactFormat.format(startDate.getTime());
        String endDateText = compactFormat.format(endDate.getTime());

        // The query values fill User, Pwd, AqLogID=site, StartTime, EndTime and Sensor_ID in that
        // order.
        String url = buildApiUrl(getContext(), apiName, user, pwd, fields[0], startDateText, endDateText, sensorId);

        JsonObject json = fetchJson(url);

        if (json != null) {
            Uri historyUri = IxrarioProvider.buildContentUri("_history");

            JsonArray array = new JsonArray();
            json = json.getJsonObject("LogData");

            int numOfEvents = json.getInt("TotalRecord");

            // Records Record_1 to Record_n each hold Data with a LogTime and an object named after
            // the sensor. That object's value becomes v. LogTime, read as UTC+8, is rewritten in
            // GMT ISO form as dt. A LogTime that fails to parse leaves that point without dt.
            for (int i = 0; i < numOfEvents; ++i) {
                JsonObject entry = json.getJsonObject("Record_" + (i + 1));

                entry = entry.getJsonObject("Data");
                JsonObject node = entry.getJsonObject(fields[1]);

                JsonObject obj = new JsonObject();
                try {
                    Date date = localFormat.parse(entry.getString("LogTime"));
                    obj.put("dt", utcFormat.format(date.getTime()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                obj.put("v", node.getDouble("value"));
                array.put(obj);
            }

            // One row holds the whole series under its history key, together with the expiry from
            // computeExpireMillis.
            ContentValues values = new ContentValues();
            values.put("_key", historyKey);
            values.put("_data", array.toString());

            values.put("_expired", computeExpireMillis(historyKey));

            resolver.insert(historyUri, values);

            resolver.notifyChange(historyUri, null, false);
        }

        Log.d("SyncAdapter", "GetAPPRTULogData - end");
    }

    /**
     * Sorts a model string into a class that drives the dashboard extras and the control
     * addresses: 2 for -26000- or -29000-, 1 for -27000-, and 0 otherwise. The checks run in that
     * order, so a string containing both -26000- and -27000- gives 2.
     */
    protected int classifyModel(String model) {
        if (model.contains("-26000-") || model.contains("-29000-")) {
            return 2;
        } else if (model.contains("-27000-")) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Replaces the alarm events for a comma-separated list of site keys. First all events of those
     * sites are deleted with a selection built by makeInClause, using the keys as its arguments.
     * Then each site is queried up to the current time. Ranks Warning to Emergency map to levels 0
     * to 3, and any other rank gives a null level. New events start with _read 0, and one
     * notification follows all sites.
     */
    protected void syncAlarms(String user, String pwd, String records) throws IOException {
        final String apiName = "GetAPPRTUAlarmData";

        Map<String, String> levelMap = new HashMap<>();
        levelMap.put("Warning", "0");
        levelMap.put("Alert", "1");
        levelMap.put("Dangerous", "2");
        levelMap.put("Emergency", "3");

        Uri eventUri = IxrarioProvider.buildContentUri("_event");

        String[] skArray = records.split(",");

        resolver.delete(eventUri, AccountUtil.makeInClause("_site", skArray.length), skArray);

        String currentTime = compactFormat.format(Calendar.getInstance().getTime());

        for (String sk : skArray) {
            // Under the default key list this sends AqLogID=sk, StartTime=sk and
            // EndTime=currentTime.
            String url = buildApiUrl(getContext(), apiName, user, pwd, sk, sk, currentTime);

            JsonObject json = fetchJson(url);

            if (json != null) {
                json = json.getJsonObject("AlarmData");

                int numOfEvents = json.getInt("TotalRecord");

                for (int i = 0; i < numOfEvents; ++i) {
                    JsonObject node = json.getJsonObject("Record_" + (i + 1));
                    node = node.getJsonObject("Data");

                    long startTime;
                    try {
                        Date date = localFormat.parse(node.getString("Start"));
                        startTime = date.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        startTime = 0L;
                    }
                    long endTime;
                    try {
                        Date date = localFormat.parse(node.getString("End"));
                        endTime = date.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        endTime = 0L;
                    }

                    ContentValues values = new ContentValues();
                    values.put("_site", sk);
                    values.put("_stamp", startTime);
                    values.put("_stamp_end", endTime);
                    values.put("_level", levelMap.get(node.getString("Rank")));
                    values.put("_title", node.getString("Message"));
                    values.put("_read", 0);

                    resolver.insert(eventUri, values);
                }
            }
        }

        resolver.notifyChange(eventUri, null, false);
    }

    /**
     * Sends each pending maintenance entry (_record below zero) to the server. When the reply
     * holds MaintenancData, a copy of the row with _record 0 is inserted and counted. A
     * FileNotFoundException deletes the pending row instead. A reply with Result throws
     * JsonException with its text. Returns true when at least one entry was accepted.
     */
    protected boolean uploadMaintenance(String user, String pwd) throws IOException {
        boolean success = false;

        final String apiName = "SaveAPPMaintenanceData";

        Uri maintUri = IxrarioProvider.buildContentUri("_maintenance");

        String cond = "_record<0";

        Cursor cursor = resolver.query(maintUri, null, cond, null, null);

        int num = 0;

        while (cursor.moveToNext()) {
            try {
                // The values fill AqLogID, op_name, Description and Note, in that order, from
                // _site, _op, _msg and _note.
                String url = buildApiUrl(getContext(), apiName, user, pwd,
                        cursor.getString(cursor.getColumnIndex("_site")),
                        cursor.getString(cursor.getColumnIndex("_op")),
                        cursor.getString(cursor.getColumnIndex("_msg")),
                        cursor.getString(cursor.getColumnIndex("_note")));
                URL updateUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) updateUrl.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                InputStream stream = conn.getInputStream();
                String content = readStream(stream);
                stream.close();

                JsonObject json = JsonParser.parse(content);

                if (json.has("Result")) {
                    throw new JsonException(json.optString("Result"));
                }

                if (json.has("MaintenancData")) {
                    json.getJsonObject("MaintenancData");
                    ContentValues values = new ContentValues();
                    // cursorRowToContentValues copies every column of the pending row, so the
                    // inserted row carries the same data with only _record changed to 0.
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    values.put("_record", 0);

                    resolver.insert(maintUri, values);

                    resolver.notifyChange(maintUri, null, false);

                    ++num;
                }
            } catch (FileNotFoundException e) {
                String id = cursor.getString(cursor.getColumnIndex("_id"));

                resolver.delete(maintUri, "_id=?", new String[]{id});

                resolver.notifyChange(maintUri, null, false);

                Log.d("SyncAdapter", apiName + " - invalidate record " + id);
            }
        }

        cursor.close();

        if (num > 0) {
            success = true;
        }

        return success;
    }

    /**
     * Sends each pending control row (_record below zero) through SetAPPRTUOPData, with _site as
     * AqLogID and _data as Write_Array. A row is deleted when the reply has OPData, when it has
     * Result (just before the JsonException), or when the request raises FileNotFoundException.
     * Each site with an accepted write is remembered once, and all of them are then reloaded
     * through syncControls.
     */
    protected void uploadControls(String user, String pwd) throws IOException {
        final String apiName = "SetAPPRTUOPData";

        Uri ctrlUri = IxrarioProvider.buildContentUri("_control");

        String cond = "_record<0";

        Cursor cursor = resolver.query(ctrlUri, null, cond, null, null);

        List<String> records = new ArrayList<>();

        while (cursor.moveToNext()) {
            try {
                String site = cursor.getString(cursor.getColumnIndex("_site"));
                String data = cursor.getString(cursor.getColumnIndex("_data"));
                String url = buildApiUrl(getContext(), apiName, user, pwd, site, data);

                URL updateUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) updateUrl.openConnection();
                // A read timeout of 400000 ms is six minutes forty seconds; the connect timeout is
                // 15 s.
                conn.setReadTimeout(400000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                InputStream stream = conn.getInputStream();
                String content = readStream(stream);
                stream.close();

                JsonObject json = JsonParser.parse(content);
                if (json.has("Result")) {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));

                    resolver.delete(ctrlUri, "_id=?", new String[]{id});

                    throw new JsonException(json.optString("Result"));
                }

                if (json.has("OPData")) {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));

                    resolver.delete(ctrlUri, "_id=?", new String[]{id});

                    if (!records.contains(site))
                        records.add(site);
                }
            } catch (FileNotFoundException e) {
                String id = cursor.getString(cursor.getColumnIndex("_id"));

                resolver.delete(ctrlUri, "_id=?", new String[]{id});

                resolver.notifyChange(ctrlUri, null, false);

                Log.d("SyncAdapter", apiName + " - invalidate record " + id);
            }
        }

        cursor.close();

        // The collected site keys are joined into one string, which syncControls splits on commas.
        if (records.size() > 0)
            syncControls(user, pwd, AccountUtil.joinList(records));
    }

    /**
     * Reloads the maintenance history of the listed sites. Only rows with _record above -1 are
     * deleted, so pending local entries survive for the next upload. Each record stores its time
     * (UTC+8, or 0 when unparsable), description, operator and note. sid becomes _record, or 0
     * when sid is missing.
     */
    protected void syncMaintenance(String user, String pwd, String records) throws IOException {
        final String apiName = "GetAPPMaintenanceData";

        Uri maintUri = IxrarioProvider.buildContentUri("_maintenance");

        String[] skArray = records.split(",");

        String cond = AccountUtil.makeInClause("_site", skArray.length);
        cond += " AND ";
        cond += "_record>-1";

        resolver.delete(maintUri, cond, skArray);

        String currentTime = compactFormat.format(Calendar.getInstance().getTime());

        for (String sk : skArray) {
            String url = buildApiUrl(getContext(), apiName, user, pwd, sk, sk, currentTime);

            JsonObject json = fetchJson(url);

            if (json != null) {
                json = json.getJsonObject("MaintenancData");

                int numOfEvents = json.getInt("TotalRecord");

                for (int i = 0; i < numOfEvents; ++i) {
                    JsonObject node = json.getJsonObject("Record_" + (i + 1));
                    node = node.getJsonObject("Data");

                    long stamp;
                    try {
                        Date date = localFormat.parse(node.getString("Time"));
                        stamp = date.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        stamp = 0L;
                    }

                    ContentValues values = new ContentValues();
                    values.put("_site", sk);
                    values.put("_stamp", stamp);
                    values.put("_msg", node.getString("description"));
                    values.put("_op", node.getString("operator"));
                    values.put("_note", node.getString("note"));

                    try {
                        values.put("_record", node.getLong("sid"));
                    } catch (Exception e) {
                        values.put("_record", 0);
                        Log.e("SyncAdapter", e.toString());
                    }

                    resolver.insert(maintUri, values);
                }
            }
        }

        resolver.notifyChange(maintUri, null, false);
    }

    /**
     * Sends pending operation changes. _data is JSON holding item and value. For schedule_time,
     * the value is a bit string with the lowest bit first; it is reversed and read in base 2, so
     * "1010" becomes "0101", which is 5. Other items send their integer value. Replies are handled
     * as in uploadControls, with OPFunc as the success key, and the touched sites are reloaded by
     * syncOperations.
     */
    protected void uploadOperations(String user, String pwd) throws IOException {
        final String apiName = "SetAPPRTUOPFunc";

        Uri opUri = IxrarioProvider.buildContentUri("_operation");

        String cond = "_record<0";

        Cursor cursor = resolver.query(opUri, null, cond, null, null);

        List<String> records = new ArrayList<>();

        // resolver.query may return null, so both the loop and the close check the cursor first.
        while (cursor != null && cursor.moveToNext()) {
            try {
                String site = cursor.getString(cursor.getColumnIndex("_site"));
                String data = cursor.getString(cursor.getColumnIndex("_data"));
                JsonObject obj = new JsonObject(data);
                String item = obj.getString("item");
                String value;
                if ("schedule_time".equals(item)) {
                    value = obj.getString("value");
                    value = new StringBuffer(value).reverse().toString();
                    value = Integer.valueOf(value, 2).toString();
                } else {
                    value = Integer.toString(obj.getInt("value"));
                }
                String url = buildApiUrl(getContext(), apiName, user, pwd, site, "Operation", item, value);

                URL updateUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) updateUrl.openConnection();
                conn.setReadTimeout(400000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                InputStream stream = conn.getInputStream();
                String content = readStream(stream);
                stream.close();

                JsonObject json = JsonParser.parse(content);
                if (json.has("Result")) {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));

                    resolver.delete(opUri, "_id=?", new String[]{id});

                    throw new JsonException(json.optString("Result"));
                }

                if (json.has("OPFunc")) {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));

                    resolver.delete(opUri, "_id=?", new String[]{id});

                    if (!records.contains(site))
                        records.add(site);
                }
            } catch (FileNotFoundException e) {
                String id = cursor.getString(cursor.getColumnIndex("_id"));

                resolver.delete(opUri, "_id=?", new String[]{id});

                resolver.notifyChange(opUri, null, false);

                Log.d("SyncAdapter", apiName + " - invalidate record " + id);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        if (records.size() > 0)
            syncOperations(user, pwd, AccountUtil.joinList(records));
    }

    /**
     * Reloads the photo list of the listed sites. Non-pending rows of those sites are deleted,
     * then each image name under JpegData becomes a row with _record 0.
     */
    protected void syncPhotos(String user, String pwd, String records) throws IOException {
        final String apiName = "GetAPPRTUJpegData";

        Uri photoUri = IxrarioProvider.buildContentUri("_photo");

        String[] skArray = records.split(",");

        String cond = AccountUtil.makeInClause("_site", skArray.length);
        cond += " AND ";
        cond += "_record>-1";

        resolver.delete(photoUri, cond, skArray);

        for (String sk : skArray) {
            String url = buildApiUrl(getContext(), apiName, user, pwd, sk);

            JsonObject json = fetchJson(url);

            if (json != null) {
                json = json.getJsonObject("JpegData");

                int numOfPhotos = json.getInt("TotalRecord");

                for (int i = 0; i < numOfPhotos; ++i) {
                    JsonObject node = json.getJsonObject("Record_" + (i + 1));
                    node = node.getJsonObject("Data");

                    ContentValues values = new ContentValues();
                    values.put("_site", sk);
                    values.put("_record", 0);
                    values.put("_filename", node.getString("image"));

                    resolver.insert(photoUri, values);
                }
            }
        }

        resolver.notifyChange(photoUri, null, false);
    }

    /**
     * Reloads the control states of the listed sites. Each site's model picks a fixed list of
     * Modbus addresses: three for classes 2 and 1, six otherwise. The server returns a data string
     * for each address, and codeMap turns that string into a small integer, or null when the
     * string is not listed. These integers fill a resource template in address order, and each
     * element of the resulting JSON array becomes one _control row.
     */
    protected void syncControls(String user, String pwd, String records) throws IOException {
        final String apiName = "GetAPPRTUOPData";

        Uri ctrlUri = IxrarioProvider.buildContentUri("_control");

        String[] skArray = records.split(",");

        String cond = AccountUtil.makeInClause("_site", skArray.length);
        cond += " AND ";
        cond += "_record>-1";

        resolver.delete(ctrlUri, cond, skArray);

        Uri stationUri = IxrarioProvider.buildContentUri("_stations");

        for (String sk : skArray) {
            // Every listed site must have a _stations row. Without one, moveToNext returns false
            // and reading _model throws.
            Cursor c = resolver.query(stationUri, null,
                    "_skey=?", new String[]{sk}, null);
            c.moveToNext();

            String model = c.getString(c.getColumnIndex("_model"));
            c.close();

            String addrs;

            if (classifyModel(model) == 2) {
                addrs = "1051,1052,1049";
            } else if (classifyModel(model) == 1) {
                addrs = "1840,1841,1842";
            } else {
                addrs = "1044,1024,1030,1045,1025,1031";
            }

            String url = buildApiUrl(getContext(), apiName, user, pwd, sk, addrs);

            JsonObject json = fetchJson(url);

            if (json != null) {
                Map<Integer, Integer> valueMap = new HashMap<>();

                Map<String, Integer> codeMap = new HashMap<>();
                codeMap.put("AAA=", 0);
                codeMap.put("AQA=", 1);
                codeMap.put("AAE=", 1);
                codeMap.put("AAI=", 2);
                codeMap.put("AAM=", 3);
                codeMap.put("AAQ=", 4);

                json = json.getJsonObject("OPData");

                int numOfControls = json.getInt("TotalRecord");

                for (int i = 0; i < numOfControls; ++i) {
                    JsonObject node = json.getJsonObject("Record_" + (i + 1));
                    node = node.getJsonObject("Data");

                    String hex = node.getString("ModDataHexStr");

                    // If two records share an address, the later one overwrites the earlier entry
                    // in valueMap.
                    valueMap.put(node.getInt("ModbusAddr"), codeMap.get(hex));
                }

                String data;

                if (classifyModel(model) == 2) {
                    data = String.format(getContext().getString(R.string.control_solenoid),
                            valueMap.get(1051), valueMap.get(1052), valueMap.get(1049));
                } else if (classifyModel(model) == 1) {
                    data = String.format(getContext().getString(R.string.control_prv),
                            valueMap.get(1840), valueMap.get(1841), valueMap.get(1842));
                } else {
                    data = String.format(getContext().getString(R.string.control_do),
                            valueMap.get(1044), valueMap.get(1024), valueMap.get(1030),
                            valueMap.get(1045), valueMap.get(1025), valueMap.get(1031));
                }

                JsonArray array = new JsonArray(data);

                if (array != null) {
                    for (int i = 0; i < array.length(); ++i) {
                        JsonObject obj = array.getJsonObject(i);

                        ContentValues values = new ContentValues();
                        values.put("_site", sk);
                        values.put("_data", obj.toString());
                        values.put("_record", 0);

                        resolver.insert(ctrlUri, values);
                    }
                }
            }
        }

        resolver.notifyChange(ctrlUri, null, false);
    }

    /**
     * Reloads the operation settings of the listed sites, keeping pending rows. schedule_time is
     * turned into a 32-character binary string and reversed, so character i holds bit i. For
     * example 5 gives "101", which is padded to 32 characters and reversed to "1010" followed by
     * 28 zeros; uploadOperations reverses it back. The values fill R.string.operation in a fixed
     * order, and each array element becomes a row with _record 0.
     */
    protected void syncOperations(String user, String pwd, String records) throws IOException {
        final String apiName = "GetAPPRTUOPFunc";

        Uri opUri = IxrarioProvider.buildContentUri("_operation");

        String[] skArray = records.split(",");

        String cond = AccountUtil.makeInClause("_site", skArray.length);
        cond += " AND ";
        cond += "_record>-1";

        resolver.delete(opUri, cond, skArray);

        for (String sk : skArray) {
            String url = buildApiUrl(getContext(), apiName, user, pwd, sk, "Operation");

            JsonObject json = fetchJson(url);

            if (json != null) {
                json = json.getJsonObject("OPFunc");
                json = json.getJsonObject("Operation");

                int scanCycle = json.getInt("scan_time");
                int logCycle = json.getInt("log_time");
                int alarmCycle = json.getInt("alarm_time");
                int scheduleTime = json.getInt("schedule_time");

                String scheduleStr = String.format("%32s", Integer.toBinaryString(scheduleTime)).replace(' ', '0');
                scheduleStr = new StringBuffer(scheduleStr).reverse().toString();

                int periodicalTime = json.getInt("periodical_time");
                int uploadMode = json.getInt("upload_mode");
                int uploadAlarmImmediately = json.getInt("upload_alarm_immediately");
                int uploadEventLogImmediately = json.getInt("upload_event_log_immediately");

                String data = String.format(getContext().getString(R.string.operation),
                        scanCycle, logCycle, alarmCycle, uploadMode, scheduleStr, periodicalTime,
                        uploadAlarmImmediately, uploadEventLogImmediately);

                JsonArray array = new JsonArray(data);

                for (int i = 0; i < array.length(); ++i) {
                    JsonObject obj = array.getJsonObject(i);

                    ContentValues values = new ContentValues();
                    values.put("_site", sk);
                    values.put("_data", obj.toString());
                    values.put("_record", 0);

                    resolver.insert(opUri, values);
                }
            }
        }

        resolver.notifyChange(opUri, null, false);
    }

    /**
     * AbstractThreadedSyncAdapter calls this on its own thread, which is what allows the blocking
     * AccountManager and network calls. Uploads run before any download, so pending local rows
     * reach the server first. Each download step runs only when its flag in extras is true, and
     * reads its comma-separated parameter string. A missing string is allowed only for sync_now,
     * where it means every station. Steps run in a fixed order, and the first exception skips the
     * rest.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.d("SyncAdapter", "onPerformSync " + account + " " + extras);

        try {
            String authAccount = getAuthAccount(getContext(), account);
            String password = getPassword(getContext(), account);

            // upload first
            uploadMaintenance(authAccount, password);
            uploadControls(authAccount, password);
            uploadOperations(authAccount, password);

            if (extras.getBoolean("sync_region", false)) {
                syncRegions(authAccount, password);
            }

            if (extras.getBoolean("sync_station", false)) {
                syncSensors(authAccount, password);
            }

            if (extras.getBoolean("sync_now", false)) {
                String records = extras.getString("sync_now_params");
                syncDashboard(authAccount, password, records);
            }

            if (extras.getBoolean("sync_history", false)) {
                String records = extras.getString("sync_history_params");
                // Each history key uses slashes inside, so commas separate one key from the next.
                for (String historyKey : records.split(",")) {
                    syncHistory(authAccount, password, historyKey);
                }
            }

            if (extras.getBoolean("sync_alarm", false)) {
                String records = extras.getString("sync_alarm_params");
                syncAlarms(authAccount, password, records);
            }

            if (extras.getBoolean("sync_maintenance", false)) {
                String records = extras.getString("sync_maintenance_params");
                syncMaintenance(authAccount, password, records);
            }

            if (extras.getBoolean("sync_photo", false)) {
                String records = extras.getString("sync_photo_params");
                syncPhotos(authAccount, password, records);
            }

            if (extras.getBoolean("sync_control", false)) {
                String records = extras.getString("sync_control_params");
                syncControls(authAccount, password, records);
            }

            if (extras.getBoolean("sync_operation", false)) {
                String records = extras.getString("sync_operation_params");
                syncOperations(authAccount, password, records);
            }
        } catch (Exception e) {
            // Counted so that the framework sees the sync failed: a network error is retried later,
            // an error answer or bad data is not.
            if (e instanceof IOException)
                syncResult.stats.numIoExceptions++;
            else
                syncResult.stats.numParseExceptions++;
            // Only exceptions that carry a message are broadcast, under the broadcast_error extra
            // of the SYNC_ERROR action; the others are only counted and printed.
            if (e.getMessage() != null) {
                Intent intent = new Intent("com.ixrario.aqnet.SYNC_ERROR");
                intent.putExtra("broadcast_error", e.getMessage());
                getContext().sendBroadcast(intent);
            }

            e.printStackTrace();
        }
    }
}
