/*
 * Shows the stations screen. It fills the fragment slot with a stations fragment, sets up the
 * toolbar and drawer, and wires the shared ImageLoader to fetch auth tokens through the sync
 * adapter. Each resume first forwards a pending "_focus" request to SiteActivity, then starts
 * sign-in if no account of the app's type exists, then registers a sync-error toaster that pause
 * unregisters. Any sign-in result other than OK closes the activity. Refresh, from the toolbar or
 * the menu, requests a sync.
 */
package com.ixrario.aqnet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.io.IOException;

public class MainActivity extends DrawerActivity {

    private SyncErrorToaster errorToaster;
    private CursorStationsFragment stationsFragment;

    @Override
    protected void refresh() {
        requestSync();
    }

    /**
     * Request code 888 routes the sign-in result back to onActivityResult. The extras ask the
     * authenticator activity to create a new account, using the account type as both the account
     * type and the auth type.
     */
    protected void startSignInIfNoAccount() {
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType(getString(R.string.account_type));

        if (accounts == null || accounts.length == 0) {
            Intent signIn = new Intent(this, SyncAuthenticatorActivity.class);
            signIn.putExtra("_accounttype", getString(R.string.account_type));
            signIn.putExtra("_authtype", getString(R.string.account_type));
            signIn.putExtra("_new", true);
            startActivityForResult(signIn, 888);
        }
    }

    /**
     * Opens the site named by a "_focus" extra and passes all extras along. Removing the key
     * afterwards keeps later resumes of this activity from opening the site again.
     */
    protected void openFocusedSite() {
        Bundle  extras = getIntent().getExtras();

        if (extras != null && extras.containsKey("_focus")) {
            Intent open = new Intent(this, SiteActivity.class);
            open.putExtras(extras);
            startActivity(open);
            getIntent().removeExtra("_focus");
        }
    }

    protected void storeDefaultServerUrl() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String prefKey = getString(R.string.pref_api_server_url);
        // Writes the default only when the key is missing, so a server URL chosen in settings is
        // kept. commit writes synchronously, before the rest of onCreate runs.
        if (!preferences.contains(prefKey))
            preferences.edit().putString(prefKey, getString(R.string.url_api_base)).commit();
    }

    protected CursorStationsFragment createStationsFragment() {
        // Subclasses may override this to show another CursorStationsFragment. Menu clicks not
        // handled here are forwarded to whatever it returns.
        return new MapFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 888:
                // The token is refreshed whatever the result. Any result other than RESULT_OK
                // closes the activity; otherwise the next resume would start sign-in again for as
                // long as no account exists.
                ImageLoader.getInstance().refreshToken();
                if (resultCode != RESULT_OK)
                    finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_fragment);

        storeDefaultServerUrl();

        // The provider runs whenever ImageLoader needs a token. If fetching fails with a
        // cancelled, authenticator or I/O error, the stack trace is printed and null is returned.
        ImageLoader.getInstance().init(this).setTokenProvider(new ImageLoader.TokenProvider() {
            @Override
            public String provide() {
                Log.d("MainActivity", "onTokenNeeded");
                String token = null;
                try {
                    token = SyncAdapter.getAuthToken(getApplicationContext(),
                                                      AccountUtil.getAccount(getApplicationContext()));
                }
                catch (OperationCanceledException |AuthenticatorException |IOException e) {
                    e.printStackTrace();
                }
                return token;
            }
        });

        // replace fragment
        stationsFragment = createStationsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, stationsFragment)
                .commit();

        setupToolbar(R.drawable.ic_action_navigation_menu);
        setupDrawer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Releases the shared ImageLoader that onCreate initialised with this activity.
        ImageLoader.getInstance().clear();
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean handled = true;
        Log.d("MainActivity", "onMenuItemClick " + menuItem.getItemId());
        Intent intent = new Intent();
        switch (menuItem.getItemId()) {
            case R.id.action_refresh:
                requestSync();
                break;
            case R.id.action_settings:
                intent.setClass(this, SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                // Menu items not handled here go to the stations fragment first, then to the
                // superclass.
                if (stationsFragment != null && stationsFragment.onMenuItemClick(menuItem))
                    break;
                handled = super.onMenuItemClick(menuItem);
                break;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // onResume creates errorToaster and always runs before onPause, so the field is set here.
        errorToaster.unregister();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        openFocusedSite();
        startSignInIfNoAccount();

        // Created on the first resume and reused afterwards. register and unregister are paired
        // with resume and pause.
        if (errorToaster == null)
            errorToaster = new SyncErrorToaster(this);
        errorToaster.register();
    }
}
