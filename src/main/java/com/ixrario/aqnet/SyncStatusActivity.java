/*
 * Base for screens that show sync state; subclasses supply refresh(), which runs when the refresh
 * item is clicked. The progress bar is looked up in onStart. The sync error toaster and the status
 * listener are registered in onResume and removed in onPause, so they are active only while the
 * screen is in front. showProgress and setRefreshEnabled both rebuild the options menu, so the
 * refresh item's visibility follows the latest syncing and enabled values.
 */
package com.ixrario.aqnet;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows a progress bar and hides the refresh action while the first account syncs with the ixrario
 * provider.
 */
abstract public class SyncStatusActivity extends BaseToolbarActivity {
	private static String TAG = "SyncStatusActivity";
	private SyncErrorToaster errorToaster;
  private ProgressBar progressBar;
  private boolean syncing = false;
  private boolean refreshEnabled = false;
  private Object statusHandle;

  // Observe provider-specific sync status
  SyncStatusObserver statusObserver = new SyncStatusObserver() {
    // The callback can arrive off the main thread, which is why showProgress posts its view
    // changes to the progress bar. With no account of the app's type, syncing and the progress bar
    // keep their last state.
    public void onStatusChanged(int which) {
        Account account = AccountUtil.getAccount(getApplicationContext());

        if(account != null) {
            syncing = ContentResolver.isSyncActive(
                account,
                getString(R.string.auth_aquasprovider));

            showProgress(syncing);
        }
    }
  };

  protected abstract void refresh();

  protected void showProgress(final boolean visible) {
    if(progressBar != null) {
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                // Rebuilding the menu runs onCreateOptionsMenu again, which hides refresh while a
                // sync is active.
                invalidateOptionsMenu();
            }
        });
    }
  }

  public void setRefreshEnabled(boolean flag) {
    refreshEnabled = flag;
    invalidateOptionsMenu();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.refresh, menu);

    MenuItem item = menu.findItem(R.id.action_refresh);
    if(item != null) {
        item.setVisible(refreshEnabled && !syncing);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    if(item.getItemId() == R.id.action_refresh) {
        refresh();
    }
    return false;
  }

  @Override
  protected void onPause() {
      // errorToaster is created in onResume, which always precedes onPause, so it is set here.
      errorToaster.unregister();
      ContentResolver.removeStatusChangeListener(statusHandle);
      super.onPause();
  }

  @Override
  protected void onResume() {
      super.onResume();
      if(errorToaster == null)
          errorToaster = new SyncErrorToaster(this);
      errorToaster.register();

      // Listens for both pending and active changes; the returned handle is what onPause removes.
      // The call right after fills in the current state without waiting for the next change.
      this.statusHandle = ContentResolver.addStatusChangeListener(
          ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
          statusObserver);

      // Force a refresh of the status.
      statusObserver.onStatusChanged(0);
  }

  @Override
  protected void onStart() {
      super.onStart();
      // Looked up once. A layout without R.id.progressbar leaves it null, and showProgress then
      // does nothing.
      if(progressBar == null)
          progressBar = (ProgressBar)findViewById(R.id.progressbar);
  }
}
