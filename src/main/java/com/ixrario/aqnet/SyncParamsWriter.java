/*
 * Lets a screen add its own sync flags and parameters to a sync request bundle.
 */
package com.ixrario.aqnet;

import android.os.Bundle;

public interface SyncParamsWriter {
    public void putSyncParams(Bundle bundle);
}
