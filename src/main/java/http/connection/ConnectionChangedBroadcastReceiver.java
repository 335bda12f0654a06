/*
 * Reacts to each received broadcast by passing its context to BetterHttp, then asking BetterHttp
 * to update proxy settings.
 */
package http.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionChangedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BetterHttp.setContext(context);
        BetterHttp.updateProxySettings();
    }
}
