/*
 * Exercises ShopActivity as the photo editor starts it and as a bare intent starts it, with its
 * items served through StandIn. open waits for the adapter to report items and then has
 * Robolectric lay out the rows, so row can find one by its title text. Taps go through download,
 * Free then Download, and reuse rebinds an existing row view for another position, checking that
 * getView resets every per-item view instead of keeping the last item's state. The frame test
 * follows a download into files under SharedInfo.PATH_FRAMES and back into the editor's
 * SharedInfo.frameItems through the shop's result.
 */
package com.vellelia.hcamera.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The shop against the stand-in's items, as the editor opens it. */
@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    /** A new app process on a device with storage and wifi. */
    @Before
    @After
    public void freshProcess() {
        StandIn.freshProcess();
        // Storage and wifi are set again after each freshProcess, so every test starts from a
        // device where downloads can be fetched and written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandIn.wifi(true);
    }

    /** The shop that the editor's + button of the open frame picker starts for a result. */
    private static ShadowActivity.IntentForResult shopOf(PhotoEditActivity editor) {
        // bt_add belongs to the frame picker, so callers must have tapped bt_frames first or this
        // click finds nothing to start.
        editor.findViewById(R.id.bt_add).performClick();
        // Keeping the IntentForResult lets the test later hand the shop's result back to the
        // editor with receiveResult.
        return shadowOf(editor).getNextStartedActivityForResult();
    }

    /** The shop of the intent (type 1 stickers, 2 frames) with its list laid out. */
    private static ShopActivity open(Intent intent) throws Exception {
        final ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
        final ListView list = (ListView) shop.findViewById(R.id.lv_shop);
        // Rows exist only once the adapter has items; populateItems then creates the child views
        // that row walks with getChildAt.
        StandIn.await(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        return shop;
    }

    private static View row(ShopActivity shop, String title) {
        ListView list = (ListView) shop.findViewById(R.id.lv_shop);
        // Only laid-out children are searched, so a title beyond the populated rows fails here
        // just like one that is not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    /** Binds the row again for another row's item, as the list does with a row that scrolls out. */
    private static void reuse(View row, View other) {
        ListView list = (ListView) row.getParent();
        // Passing row as the convertView makes the adapter rebind that same view for the other
        // item's position, the path a recycled row takes.
        list.getAdapter().getView(list.getPositionForView(other), row, list);
    }

    /** Taps Free, then Download. */
    private static void download(View row) {
        row.findViewById(R.id.bt_free).performClick();
        // Download is hidden until Free is tapped; checking it first makes a failure point at the
        // Free step instead of at a click on a hidden button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.bt_download).getVisibility());
        row.findViewById(R.id.bt_download).performClick();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static boolean listsGold() {
        // Matches on the set name, which the editor fills from the folders it finds, so this turns
        // true only after the editor has reloaded its frames.
        return SharedInfo.frameItems.stream().anyMatch(frame -> frame.getSetName().equals("Gold Border"));
    }

    @Test
    public void frameDownloadIsExtractedWithThumbnailsAndListedInTheEditor() throws Exception {
        // A known subscriber number lets this download pass the carrier check that refuses the
        // second test's downloads.
        StandIn.setSubscriber("66812345678");
        PhotoEditActivity editor = PhotoEditActivityTest.openEditor();
        editor.findViewById(R.id.bt_frames).performClick();
        ShadowActivity.IntentForResult request = shopOf(editor);
        final ShopActivity shop = open(request.intent);
        // The title comes from the type extra of the editor's intent, here the frame shop.
        assertEquals(shop.getString(R.string.frame_shop), ((TextView) shop.findViewById(R.id.tv_title)).getText());
        View gold = row(shop, "Gold Border");
        // Film Strip is looked up only to prove it is listed; it becomes the not-downloaded set
        // that the rebound row is checked against.
        row(shop, "Film Strip");
        gold.performClick();
        assertEquals(View.VISIBLE, gold.findViewById(R.id.fl_preview).getVisibility());

        download(gold);
        // Other dialogs may appear first, so the wait is for the one whose message is the
        // download_complete string.
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && dialogMessage().equals(shop.getString(R.string.download_complete)));
        StandIn.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shop.isFinishing());
        // The shop's result makes the editor list its frames again, the downloaded set among them.
        assertFalse(listsGold());
        shadowOf(editor).receiveResult(request.intent, shadowOf(shop).getResultCode(), shadowOf(shop).getResultIntent());
        StandIn.await(ShopActivityTest::listsGold);
        // The set's folder name ends in its title with the space written as a plus; exactly one
        // match shows one download made one folder.
        File[] sets = new File(SharedInfo.PATH_FRAMES).listFiles((dir, name) -> name.endsWith("-Gold+Border"));
        assertEquals(1, sets.length);
        // Each ratio folder must hold both the image and a copy under thumb, so both the full file
        // and its thumbnail are checked.
        for (String ratio : new String[] {"Frame_1x1", "Frame_4x3"}) {
            assertTrue(new File(sets[0], ratio + "/gold.png").isFile());
            assertTrue(new File(sets[0], ratio + "/thumb/gold.png").isFile());
        }

        // The folder name leads back to the shop title: the set is shown as downloaded.
        ShopActivity shopAgain = open(shopOf(editor).intent);
        View again = row(shopAgain, "Gold Border");
        // A fresh shop marks Gold Border as downloaded only from what it finds on disk, since this
        // second shop is built anew.
        assertEquals(View.VISIBLE, again.findViewById(R.id.iv_downloaded).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.bt_free).getVisibility());
        // Its row bound again for a set not downloaded offers that set's download.
        reuse(again, row(shopAgain, "Film Strip"));
        assertEquals(View.GONE, again.findViewById(R.id.iv_downloaded).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.bt_free).getVisibility());
    }

    @Test
    public void lockedItemsShowTheirMessageAndWithoutMsisdnDownloadsAreRefused() throws Exception {
        StandIn.launch(null); // the carrier gate knows no number of this device
        ShopActivity shop = open(new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class).putExtra("type", 1));
        assertEquals(shop.getString(R.string.sticker_shop), ((TextView) shop.findViewById(R.id.tv_title)).getText());
        View love = row(shop, "Love Pack");
        // The lock icon on Love Pack shows before any tap; its download then yields the item's own
        // message.
        assertEquals(View.VISIBLE, love.findViewById(R.id.iv_thumb_lock).getVisibility());
        download(love);
        assertEquals("Coming soon for TrueH members", dialogMessage());

        View party = row(shop, "Party Hats");
        download(party);
        assertEquals(shop.getString(R.string.not_trueh_401_402), dialogMessage());
        // Draining the main looper first lets any work posted after the refusal run before the
        // folder is searched; no match means nothing was written.
        shadowOf(Looper.getMainLooper()).idle();
        File[] sets = new File(SharedInfo.PATH_STICKERS).listFiles((dir, name) -> name.endsWith("-Party+Hats"));
        assertEquals(0, sets.length);

        // Rows bound again for each other's item show that item's state.
        love.performClick();
        reuse(love, party);
        reuse(party, love);
        // Each rebind is checked for what the previous item left: Love's open preview must be gone
        // and Party's lock, Free and hidden Download must follow Party's item, not Love's.
        assertEquals(View.GONE, love.findViewById(R.id.fl_preview).getVisibility());
        assertEquals(View.VISIBLE, party.findViewById(R.id.iv_thumb_lock).getVisibility());
        assertEquals(View.VISIBLE, party.findViewById(R.id.bt_free).getVisibility());
        assertEquals(View.GONE, party.findViewById(R.id.bt_download).getVisibility());
    }
}
