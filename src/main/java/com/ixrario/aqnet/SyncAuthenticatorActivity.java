/*
 * Login screen that checks an account name and password against the selected web server and stores
 * the result as an Android account. The login button is enabled only while both fields are
 * non-empty. A click starts a TokenTask that disables the form and calls the "GetAPPRTUList" API
 * in the background. It then either shows an error toast or passes the success intent to
 * finishLogin, which saves the account, reports the result and requests an initial region and
 * station sync. The radio group stores the chosen server through SyncAdapter, and onResume checks
 * the button that matches the stored URL.
 */
package com.ixrario.aqnet;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import lib.json.JsonObject;
import lib.json.JsonParser;

import java.math.BigInteger;
import java.net.URL;
import java.security.SecureRandom;

public class SyncAuthenticatorActivity extends AccountAuthenticatorActivity implements TextWatcher, View.OnClickListener {
    /**
     * The login now running, kept so a new click or onDestroy can cancel it.
     */
    private TokenTask currentTask;
    private EditText accountField;
    private EditText passwordField;
    /**
     * One toast is reused for every error, so repeated failures replace its text rather than
     * stack.
     */
    private Toast toast;
    private View loginButton;
    private RadioGroup serverGroup;

    /**
     * Takes the intent built by fetchToken on success.
     */
    private void finishLogin(Intent intent) {
        Log.d("AuthorizeActivity", "finishLogin");
        AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String accountPassword = intent.getStringExtra("_password");
        Account account = new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        // The "_new" extra on the intent that started this activity decides the branch. True adds
        // the account, enables automatic sync for it and stores the token; otherwise only the
        // stored password of the named account is replaced.
        if (getIntent().getBooleanExtra("_new",false)) {
            String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            String accountType = getString(R.string.account_type);
            Log.d("AuthorizeActivity", "newAccount " + accountType);
            // addAccountExplicitly returns false when the account already exists; automatic sync
            // is then not switched on, but the token is still set.
            if (accountManager.addAccountExplicitly(account, accountPassword, null)) {
                ContentResolver.setSyncAutomatically(account, getString(R.string.auth_aquasprovider), true);
            }
            accountManager.setAuthToken(account, accountType, authToken);
        } else {
            Log.d("AuthorizeActivity", "oldAccount");
            accountManager.setPassword(account, accountPassword);
        }
        // Passes the account name, type, token and password extras back to the authenticator
        // caller before the activity finishes.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        requestInitialSync();
        finish();
    }

    @SuppressLint("TrulyRandom")
    protected String generateToken() {
        SecureRandom random = new SecureRandom();
        return "fake" + new BigInteger(130, random).toString(32);
    }

    /**
     * Runs after each edit in either field.
     */
    public void afterTextChanged(Editable editable) {
        boolean enable = (accountField.getText().length() > 0) && (passwordField.getText().length() > 0);
        loginButton.setEnabled(enable);
    }

    /**
     * Returns a randomly generated placeholder token.
     *
     * @return the generated token
     */
    protected String getToken() {
        return generateToken();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    protected void requestInitialSync() {
        AccountUtil.requestSyncFor(this, "sync_region", "sync_station");
    }

    public void onClick(View view) {
        // Cancelling a running task before starting a new one keeps at most one login from a click
        // in flight.
        String authToken = getToken();
        Log.d("AuthorizeActivity", "selected token " + authToken);
        if (currentTask != null)
            currentTask.cancel(true);
        currentTask = new TokenTask();
        currentTask.execute(new String[]{authToken});
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_authorize);
        accountField = (EditText) findViewById(R.id.account);
        accountField.addTextChangedListener(this);
        passwordField = (EditText) findViewById(R.id.password);
        passwordField.addTextChangedListener(this);
        loginButton = findViewById(R.id.button);
        loginButton.setOnClickListener(this);

        findViewById(R.id.btnSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });

        serverGroup = (RadioGroup) findViewById(R.id.radioGroupWebServer);
        serverGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each choice stores a server key through SyncAdapter; onResume reads the
                // resulting URL back to restore the selection.
                switch (checkedId) {
                    case R.id.radioServer141:
                        SyncAdapter.setServerUrl(getApplicationContext(),"141");
                        break;
                    case R.id.radioServer142:
                        SyncAdapter.setServerUrl(getApplicationContext(),"142");
                        break;
                    case R.id.radioServer143:
                        SyncAdapter.setServerUrl(getApplicationContext(),"143");
                        break;
                    case R.id.radioServerOther:
                        SyncAdapter.setServerUrl(getApplicationContext(),"other");
                        break;
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelled only when the activity goes away, so a login still running while the
        // activity is paused delivers its result and enables the fields again.
        if (currentTask != null)
            currentTask.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The first two servers are matched by prefix against the formatted API URL, the third by
        // exact match with its own URL string, and any other URL selects the other option.
        super.onResume();
        String currentUrl = SyncAdapter.getServerUrl(getApplicationContext());
        if (currentUrl.startsWith(String.format(getString(R.string.url_web_api), "141"))) {
            serverGroup.check(R.id.radioServer141);
        } else if (currentUrl.startsWith(String.format(getString(R.string.url_web_api), "142"))) {
            serverGroup.check(R.id.radioServer142);
        } else if(currentUrl.equals(getString(R.string.url_web_api_143))){
            serverGroup.check(R.id.radioServer143);
        } else {
            serverGroup.check(R.id.radioServerOther);
        }
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    protected class TokenTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... objects) {
            return fetchToken((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Intent) o);
        }

        @Override
        protected void onPreExecute() {
            // Disabling the form stops edits and repeat clicks while the request runs; showResult
            // enables it again.
            super.onPreExecute();
            loginButton.setEnabled(false);
            accountField.setEnabled(false);
            passwordField.setEnabled(false);
        }

        /**
         * Returns an intent holding either the account extras or an "_error" text; any exception,
         * including a network or parse failure, becomes the error message.
         */
        protected Intent fetchToken(String... strings) {
            String accountType = getString(R.string.account_type);
            String accountName = accountField.getText().toString();
            String password = passwordField.getText().toString();
            Intent intent = new Intent();
            try {
                URL url = new URL(SyncAdapter.buildApiUrl(getApplicationContext(), "GetAPPRTUList", accountName, password));
                String result = SyncAdapter.readStream(url.openStream());
                JsonObject obj = JsonParser.parse(result);
                String authToken = obj.optString("token");
                // Success is signalled by the absence of "Result"; otherwise "Result" is shown as
                // the error text.
                if (obj != null && !obj.has("Result")) {
                    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
                    intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                    intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
                    intent.putExtra("_password", password);
                } else {
                    intent.putExtra("_error", obj.optString("Result"));
                }

            } catch (Exception e) {
                intent.putExtra("_error", e.getMessage());
                e.printStackTrace();
            }
            return intent;
        }

        /**
         * Runs on the main thread after the background request.
         */
        protected void showResult(Intent intent) {
            loginButton.setEnabled(true);
            accountField.setEnabled(true);
            passwordField.setEnabled(true);
            if (intent.hasExtra("_error")) {
                if (toast == null) {
                    toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                }
                toast.setText(intent.getStringExtra("_error"));
                toast.show();
            } else {
                finishLogin(intent);
            }
        }
    }

}
