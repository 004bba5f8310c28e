package com.ixrario.aqnet;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

/**
 * Shows sync errors broadcast as com.ixrario.aqnet.SYNC_ERROR while registered; one Toast is reused
 * so a new error replaces the text of the one on screen.
 */
public class SyncErrorToaster {
  private Context context;
  Toast toast;

  IntentFilter filter = new IntentFilter("com.ixrario.aqnet.SYNC_ERROR");

  BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
	    String errorMsg = intent.getStringExtra("broadcast_error");
	    // toast is only set by register(), so the receiver must not fire before it.
	    toast.setText(errorMsg);
	    toast.show();
    }
  };

  public SyncErrorToaster(Context context) {
	  this.context = context;
  }

  @SuppressLint("ShowToast")
  public void register() {
	  // Built empty here and filled per broadcast, hence the ShowToast suppression.
	  toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
	  context.registerReceiver(receiver, filter);
  }

  /**
   * Unregister sync error toaster
   */
  public void unregister() {
	  context.unregisterReceiver(receiver);
  }
}
