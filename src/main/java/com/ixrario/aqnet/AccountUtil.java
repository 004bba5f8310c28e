package com.ixrario.aqnet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class AccountUtil {

    /**
     * Only the first account of the app type is used; null when none exists.
     */
    public static Account getAccount(Context context) {
      AccountManager accountManager = AccountManager.get(context);
      Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));

      if(accounts != null && accounts.length > 0) {
          return accounts[0];
      } else {
          return null;
      }
  }

    /**
     * Builds a placeholder list, e.g. ("id", 3) gives "id IN (?,?,?)"; count 0 gives "id IN ()",
     * invalid SQL.
     */
    public static String makeInClause(String column, int count) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(column).append(" IN (");
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                whereClause.append(",");
            }
            whereClause.append("?");
        }
        whereClause.append(")");

        return whereClause.toString();
    }

    /**
     * Joins with commas and no escaping, e.g. [a, b] gives "a,b"; empty gives "".
     */
    public static String joinList(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(list.get(i));
        }

        return sb.toString();
    }

  /**
   * Join strings together to form a comma-separated value string.
   * @param strings array of strings to join
   * @return A string consisting of comma-separated values.
   */
  public static String joinArray(String[] strings) {
      // Null input gives null, an empty array gives "".
      String joined = null;
      if (strings != null) {
          StringBuilder sb = new StringBuilder();
          for (int i = 0; i < strings.length; i++) {
              if (i > 0) {
                  sb.append(",");
              }
              sb.append(strings[i]);
          }
          joined = sb.toString();
      }
      return joined;
  }

  /**
   * Request a sync with the server. If the network is disconnected, a diagnostic message will be
   * displayed and this request will be ignored.
   */
  public static void requestSync(Context context, Bundle extras) {
      if (isNetworkAvailable(context)) {
          // Expedited asks for the sync to start promptly.
          extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true); // Disable sync backoff
          extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
          // getAccount may return null when no account exists.
          ContentResolver.requestSync(getAccount(context),
          context.getString(R.string.auth_aquasprovider),
          extras);
      }
  }

  public static void requestSyncFor(Context context, String... onlyTableTags) {
      if (isNetworkAvailable(context)) {
          Bundle extras = new Bundle();
          // Each tag becomes a true extra; the sync adapter syncs only the parts whose tag is set,
          // after it uploads local changes.
          for(String tag : onlyTableTags)
              extras.putBoolean(tag, true);
          extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true); // Disable sync backoff
          extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
          ContentResolver.requestSync(getAccount(context),
          context.getString(R.string.auth_aquasprovider),
          extras);
      }
  }

  public interface AccountRemovedListener {
      public void onRemoved();
  }

  /**
   * Removal is asynchronous; the listener runs once per removed account, after the local deletes
   * below may already have run, and not at all without accounts.
   */
  public static void removeAllAccounts(Context context, final AccountRemovedListener listener)
  {
      AccountManager accountManager = AccountManager.get(context);
      Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));

      for(Account account : accounts)
      {
          accountManager.removeAccount(account, new AccountManagerCallback<Boolean> () {
              public void run(AccountManagerFuture<Boolean> result) {
                  try {
                      // getResult throws if removal was cancelled or failed; those are only logged
                      // and the listener is skipped.
                      Boolean ok = result.   getResult();
                      Log.d("AccountUtil", "removeAccount " + ok);
                      if(listener != null)
                          listener.onRemoved();
                  } catch (OperationCanceledException e) {
                      e.printStackTrace();
                  } catch (AuthenticatorException e) {
                      e.printStackTrace();
                  } catch (IOException e) {
                      e.printStackTrace();
                  }
              }
          }, null);
      }

      // After removing all accounts, clear all locally stored data as well.
      ContentResolver resolver = context.getContentResolver();

      // Remove record for saved regions
      resolver.delete(
          IxrarioProvider.buildContentUri("_region"), null, null);

      // Remove record for pinned stations
      resolver.delete(
          IxrarioProvider.buildContentUri("_stations"), null, null);

      // Remove all cached dashboards
      resolver.delete(
          IxrarioProvider.buildContentUri("_dash"), null, null);

      // Remove all cached events
      resolver.delete(
          IxrarioProvider.buildContentUri("_event"), null, null);

      // Remove all cached raw history
      resolver.delete(
          IxrarioProvider.buildContentUri("_history"), null, null);

      // Remove all cached sensor history
      resolver.delete(
          IxrarioProvider.buildContentUri("_sensor"), null, null);

      // Remove all cached maintenance history
      resolver.delete(
          IxrarioProvider.buildContentUri("_maintenance"), null, null);

      // Remove all cached photos
      resolver.delete(
          IxrarioProvider.buildContentUri("_photo"), null, null);

      // Remove all cached control history
      resolver.delete(
          IxrarioProvider.buildContentUri("_control"), null, null);

      // Remove all cached operation history
      resolver.delete(
          IxrarioProvider.buildContentUri("_operation"), null, null);
  }

  /**
   * Falls back to the no-account title, so the result is never null.
   */
  public static String getAccountName(Context context) {
    AccountManager accountManager = AccountManager.get(context);
    Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));
    String accountName = null;
    if(accounts != null && accounts.length > 0) {
        accountName = accounts[0].name;
    } else {
        accountName = context.getString(R.string.title_no_account);
    }

    return accountName;
  }

  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // Null active network means no connectivity.
    boolean network = connectivityManager.getActiveNetworkInfo()!= null &&
        connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();

    // Every failed check shows a toast, so callers must run on a thread with a Looper.
    if(!network)
        Toast.makeText(context, R.string.title_no_network, Toast.LENGTH_SHORT).show();

    return network;
  }
}
