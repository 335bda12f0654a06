/*
 * Exercises UtilHttpConnection, obtained from ContestParser, against the app's server, with
 * StandIn.wifi switching connectivity on and off. The listener puts every callback on a blocking
 * queue as "key:result" or "error:message", so the test thread waits on poll with a timeout
 * instead of sleeping. The first test fills the cache while online and reads it back offline. The
 * second sends a GET with a field, then checks that a connection without a listener queues nothing
 * and lets no exception escape its worker thread.
 */
package http.connection;

import static org.junit.Assert.*;
import android.content.Context;

import com.vellelia.hcamera.StandIn;
import com.vellelia.hcamera.parsers.ContestParser;
import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilHttpConnectionTest {

    /**
     * A thread-safe queue, because the callbacks arrive from the connection's worker thread rather
     * than the test thread.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

    private final UtilHttpConnection.OnHttpListener listener = new UtilHttpConnection.OnHttpListener() {
        @Override
        public void onHttpSuccess(String result, String key) {
            answers.add(key + ":" + result);
        }

        @Override
        public void onHttpError(String message) {
            answers.add("error:" + message);
        }
    };

    @Before
    public void freshProcess() {
        StandIn.freshProcess();
    }

    /**
     * Sends and then waits up to 30 seconds; null comes back if no callback arrived in that time.
     */
    private String fetch(UtilHttpConnection connection, String url, String key) throws Exception {
        connection.setURL(url, key);
        connection.send(false, 1);
        return answers.poll(30, TimeUnit.SECONDS);
    }

    @Test
    public void answersFromItsCacheWhenOffline() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        UtilHttpConnection connection = ContestParser.getConnectionInstance(ctx, listener, 60000);
        // The nanoTime suffix makes the URL new to the cache, so the first fetch has to go online.
        String url = SharedInfo.URL_CURRENT_CONTEST + "&timestamp=" + System.nanoTime();
        StandIn.wifi(true);
        String online = fetch(connection, url, "banner");
        assertTrue(online, online.startsWith("banner:{\"launched\":true"));

        StandIn.wifi(false);
        // The same URL offline must give back exactly the earlier answer, key included.
        assertEquals(online, fetch(connection, url, "banner"));
        // A URL that was never fetched has nothing cached, so offline it fails with the connection
        // message.
        assertEquals("error:Please, Connect the internet!", fetch(connection, url + "1", "banner"));
        assertEquals("no_connection", NetworkUtility.getMSISDNMobileIfPossible(ctx));
    }

    /** A GET sends the added fields as its query; without a listener the worker ends quietly. */
    @Test
    public void getSendsItsFieldsAndNeedsNoListener() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        StandIn.wifi(true);
        UtilHttpConnection connection = ContestParser.getConnectionInstance(ctx, listener, 0);
        connection.setURL(SharedInfo.SERVER + "/shop/items", "shop");
        connection.addField("type", "1");
        connection.send(false, 1);
        String shop = answers.poll(30, TimeUnit.SECONDS);
        assertTrue(shop, shop.startsWith("shop:{\"items\":[{"));

        // The default handler is swapped so that an exception on the worker thread is queued
        // instead of lost; the finally block puts the old one back.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> answers.add("crash:" + e));
        try {
            StandIn.wifi(false);
            UtilHttpConnection silent = new UtilHttpConnection(ctx);
            silent.setURL(SharedInfo.URL_CURRENT_CONTEST, "silent");
            silent.send(false, 1);
            ((Thread) ReflectionHelpers.getField(silent, "task")).join(30000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Nothing was queued: neither a callback nor a crash.
        assertNull(answers.poll());
    }
}
