/*
 * Hosts a preference screen in the activity's content view. Its fragment reacts to two kinds of
 * event: clicks, which remove accounts or place a phone call once CALL_PHONE is granted, and
 * changes to stored preferences. Changing or typing the API server URL removes every account, and
 * changing the map choice relaunches the app. The change listener is registered only while the
 * fragment is resumed.
 */
package com.ixrario.aqnet;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

public class SettingsActivity extends Activity {

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
                                                                           Preference.OnPreferenceClickListener {
        public SettingsFragment() {}

        private ListPreference apiServerPref = null;
        private EditTextPreference manualUrlPref = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference);

            AccountManager manager = AccountManager.get(getActivity());
            // getAccounts lists accounts of every type on the device, not only this app's type.
            // The removal entry is therefore enabled whenever any account exists.
            Account[] accounts = manager.getAccounts();
            Preference pref = findPreference(getString(R.string.pref_remove_account));
            if (accounts != null && accounts.length > 0) {
                pref.setOnPreferenceClickListener(this);
                pref.setEnabled(true);
            }
            else
                pref.setEnabled(false);

            // Unlike the remove-account entry, this one is null-checked, so the preference XML may
            // leave it out.
            pref = findPreference(getString(R.string.pref_call_us));
            if (pref != null)
                pref.setOnPreferenceClickListener(this);

            apiServerPref = (ListPreference)findPreference(getString(R.string.pref_api_server_url));
            manualUrlPref = (EditTextPreference)findPreference(getString(R.string.pref_manual_web_api_server_url));
            if (manualUrlPref != null) {
                // The summary shows the URL as SyncAdapter reports it, not the raw text of the
                // field.
                manualUrlPref.setSummary(SyncAdapter.getManualServerUrl(getActivity()));
            }
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            boolean handled = true;
            String action = preference.getKey();
            Log.d("SettingsActivity", "onPreferenceClick " + action);
            if (getString(R.string.pref_remove_account).equals(action)) {
                final Context context = getActivity().getApplicationContext();
                AccountUtil.removeAllAccounts(getActivity(),
                                              new AccountUtil.AccountRemovedListener() {
                                                  @Override
                                                  public void onRemoved() {
                                                      Toast.makeText(context,
                                                                     R.string.title_account_removed,
                                                                     Toast.LENGTH_SHORT).show();
                                                  }
                                              });
                // The activity closes at once; the toast appears later when removal completes, so it
                // uses the application context.
                getActivity().finish();
            }
            else if (getString(R.string.pref_call_us).equals(action)) {
                // Without the permission, the request is sent and the click reports unhandled. The
                // call is then placed in onRequestPermissionsResult, which checks for the same
                // request code 0.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    String[] perms = { Manifest.permission.CALL_PHONE };
                    requestPermissions(perms, 0);
                    handled = false;
                }
                else {
                    // ACTION_CALL dials straight away, which is why CALL_PHONE is needed first.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:+15555550100"));
                    startActivity(intent);
                }
            }
            else
                handled = false;

            return handled;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Log.d("SettingsActivity", "onRequestPermissionsResult");
            // Only the first result is checked, since exactly one permission was requested. A
            // denial does nothing.
            if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:+15555550100"));
                startActivity(intent);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered here and unregistered in onPause, so changes made while the screen is
            // hidden are not handled.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.d("SettingsActivity", "onSharedPreferenceChanged " + key);
            // Switching the server removes every account, so MainActivity's next resume finds none
            // and starts sign-in again.
            if (getString(R.string.pref_api_server_url).equals(key))
                AccountUtil.removeAllAccounts(getActivity(), null);
            else if (getString(R.string.pref_manual_web_api_server_url).equals(key)) {
                // The typed text is handed to SyncAdapter. The summary is then read back from
                // SyncAdapter, so it shows what was stored.
                String url = manualUrlPref.getText();
                SyncAdapter.setServerUrl(getActivity(), url);
                manualUrlPref.setSummary(SyncAdapter.getManualServerUrl(getActivity()));
                AccountUtil.removeAllAccounts(getActivity(), null);
            }
            else if (getString(R.string.pref_map_selector).equals(key)) {
                // The launch intent with CLEAR_TOP finishes the app's first activity and any
                // activities above it in the task if it is already running, then starts it afresh.
                Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            }
        }
    }

    private EditTextPreference urlPreference = null;
    private String pendingUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // android.R.id.content is the activity's root view, so no layout file is needed.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
