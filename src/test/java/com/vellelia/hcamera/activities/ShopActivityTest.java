package com.vellelia.hcamera.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelia.hcamera.R;
import com.vellelia.hcamera.StandIn;
import com.vellelia.hcamera.utils.SharedInfo;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The shop (job 8) against the stand-in's items, as the editor opens it. */
@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    /** The app has been started once on a device with storage and wifi: its media folders exist. */
    @Before
    public void started() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandIn.wifi(true);
        final Activity start = Robolectric.setupActivity(CheckSystemActivity.class);
        StandIn.await(() -> shadowOf(start).peekNextStartedActivity() != null);
    }

    /** The shop of a type (1 stickers, 2 frames) with its list laid out. */
    private static ShopActivity open(int type) throws Exception {
        final ShopActivity shop = Robolectric.buildActivity(ShopActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class).putExtra("type", type)).setup().get();
        final ListView list = (ListView) shop.findViewById(R.id.lv_shop);
        StandIn.await(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        return shop;
    }

    private static View row(ShopActivity shop, String title) {
        ListView list = (ListView) shop.findViewById(R.id.lv_shop);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    /** Taps Free, then Download. */
    private static void download(View row) {
        row.findViewById(R.id.bt_free).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.bt_download).getVisibility());
        row.findViewById(R.id.bt_download).performClick();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void frameDownloadIsExtractedWithThumbnailsAndShownAsDownloaded() throws Exception {
        StandIn.setSubscriber("66812345678");
        try {
            final ShopActivity shop = open(2);
            assertEquals(shop.getString(R.string.frame_shop), ((TextView) shop.findViewById(R.id.tv_title)).getText());
            View gold = row(shop, "Gold Border");
            row(shop, "Film Strip");
            gold.performClick();
            assertEquals(View.VISIBLE, gold.findViewById(R.id.fl_preview).getVisibility());

            download(gold);
            StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && dialogMessage().equals(shop.getString(R.string.download_complete)));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1002, shadowOf(shop).getResultCode());
            assertTrue(shop.isFinishing());
        } finally {
            StandIn.setSubscriber("");
        }
        File[] sets = new File(SharedInfo.PATH_FRAMES).listFiles((dir, name) -> name.endsWith("-Gold+Border"));
        assertEquals(1, sets.length);
        for (String ratio : new String[] {"Frame_1x1", "Frame_4x3"}) {
            assertTrue(new File(sets[0], ratio + "/gold.png").isFile());
            assertTrue(new File(sets[0], ratio + "/thumb/gold.png").isFile());
        }

        // The folder name leads back to the shop title: the set is shown as downloaded.
        View again = row(open(2), "Gold Border");
        assertEquals(View.VISIBLE, again.findViewById(R.id.iv_downloaded).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.bt_free).getVisibility());
    }

    @Test
    public void lockedItemsShowTheirMessageAndWithoutMsisdnDownloadsAreRefused() throws Exception {
        StandIn.setSubscriber(""); // the device has no number the carrier gate knows
        ShopActivity shop = open(1);
        assertEquals(shop.getString(R.string.sticker_shop), ((TextView) shop.findViewById(R.id.tv_title)).getText());
        View love = row(shop, "Love Pack");
        assertEquals(View.VISIBLE, love.findViewById(R.id.iv_thumb_lock).getVisibility());
        download(love);
        assertEquals("Coming soon for TrueH members", dialogMessage());

        download(row(shop, "Party Hats"));
        assertEquals(shop.getString(R.string.not_trueh_401_402), dialogMessage());
        shadowOf(Looper.getMainLooper()).idle();
        File[] sets = new File(SharedInfo.PATH_STICKERS).listFiles((dir, name) -> name.endsWith("-Party+Hats"));
        assertEquals(0, sets.length);
    }
}
