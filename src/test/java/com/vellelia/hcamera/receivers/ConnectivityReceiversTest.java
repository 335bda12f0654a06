/*
 * Checks that connectivity broadcasts move the app's per-interface traffic counting and its HTTP
 * proxy. The DeviceTraffic shadow replaces TrafficStats' per-uid byte counters with two static
 * fields, so the test can move the totals by hand between network switches. connect makes a
 * network active, sets its proxy, broadcasts CONNECTIVITY_ACTION and runs the main looper, so
 * whatever handles the broadcast has finished before connect returns. The one test goes from
 * mobile with a proxy to wi-fi without one. It expects each interface record to hold only the
 * bytes counted while that network was active, and requests to follow the proxy in force at each
 * step.
 */
package com.vellelia.hcamera.receivers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.TrafficStats;
import android.os.Looper;

import com.vellelia.hcamera.StandIn;
import com.vellelia.hcamera.datamodels.TrafficRecord;
import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;

import http.connection.BetterHttp;

import java.io.IOException;
import java.net.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Connectivity broadcasts reach both manifest receivers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectivityReceiversTest.DeviceTraffic.class)
public class ConnectivityReceiversTest {

    /** The device's byte counters for this app (Robolectric's answer "unsupported"). */
    @Implements(TrafficStats.class)
    public static class DeviceTraffic {
        /**
         * Both getters ignore the uid argument, so every uid reads these same totals; they are
         * static because the shadowed TrafficStats methods are static.
         */
        static long sent, received;

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return sent;
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return received;
        }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Wi-fi goes through StandIn.wifi; any other type is made active as a connected NetworkInfo of
     * that type on the shadow ConnectivityManager. A null proxy means none is set for the new
     * network.
     */
    private void connect(int type, ProxyInfo proxy) {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        if (type == ConnectivityManager.TYPE_WIFI) {
            StandIn.wifi(true);
        } else {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    type, 0, true, NetworkInfo.State.CONNECTED));
        }
        // Network and proxy are both in place before the broadcast goes out, so whatever reacts to
        // it sees the new state.
        shadowOf(cm).setProxyForNetwork(null, proxy);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // sendBroadcast only queues delivery on the main looper; idling it runs the receivers now,
        // so the caller's next lines see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Port 1 on localhost is the target, so a body comes back only when the request is routed
     * through a proxy; a direct attempt ends in IOException.
     */
    private static String fetchThroughProxy() throws IOException {
        return BetterHttp.get("http://localhost:1/contest/list?app=hcamera").send().getResponseBodyAsString();
    }

    @Before
    public void freshProcess() {
        StandIn.freshProcess();
    }

    @Test
    public void connectivityChangesMoveTheCountingAndTheProxy() throws Exception {
        // Starting totals, set before counting begins; the test expects only the increments made
        // after startTrafficStats to be counted.
        DeviceTraffic.sent = 1000;
        DeviceTraffic.received = 5000;
        URI server = URI.create(SharedInfo.SERVER);
        // Proxy host and port come from SharedInfo.SERVER, so proxied requests reach the app's
        // server whatever URL they name.
        connect(ConnectivityManager.TYPE_MOBILE, ProxyInfo.buildDirectProxy(server.getHost(), server.getPort()));
        NetworkUtility.startTrafficStats(ctx);
        // 300 bytes sent and 4000 received while mobile is active; these exact figures come back
        // in the mobile record below.
        DeviceTraffic.sent += 300;
        DeviceTraffic.received += 4000;
        // The carrier's proxy is the stand-in: an address where nothing listens is reached through it.
        assertTrue(fetchThroughProxy().contains("City Lights"));

        // Switching to wi-fi without a proxy is expected to close the mobile period, so the next
        // 20 and 70 bytes belong to wi-fi.
        connect(ConnectivityManager.TYPE_WIFI, null);
        DeviceTraffic.sent += 20;
        DeviceTraffic.received += 70;
        // Interface 1 is read as the mobile record and 2 as the wi-fi record, as the assertions
        // below show.
        TrafficRecord mobile = NetworkUtility.getTrafficStatsByInterface(ctx, 1);
        TrafficRecord wifi = NetworkUtility.getTrafficStatsByInterface(ctx, 2);
        // Both records are read before counting ends.
        NetworkUtility.endTrafficStats();
        assertEquals(300, mobile.sentBytes);
        assertEquals(4000, mobile.recievedBytes);
        assertEquals(20, wifi.sentBytes);
        assertEquals(70, wifi.recievedBytes);
        // On wifi without a proxy the request goes direct, and the connection is refused.
        try {
            fetchThroughProxy();
            fail("reached without the proxy");
        } catch (IOException expected) {
        }
    }
}
