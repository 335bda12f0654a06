/*
 * On each connectivity broadcast, finds the currently connected network and passes it, with the
 * context, to NetworkUtility.changeConnection.
 */
package com.vellelia.hcamera.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vellelia.hcamera.utils.NetworkUtility;

public class NetworkConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkUtility.changeConnection(context, NetworkUtility.getConnectedNetwork(context));
    }
}
