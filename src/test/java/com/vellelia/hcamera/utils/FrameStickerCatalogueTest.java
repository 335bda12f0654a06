/*
 * Builds a media folder the way the app lays it out, then checks the frame and sticker catalogues
 * SharedInfo builds from it. The bundled stickers.zip and frames.zip are copied from assets and
 * extracted, and SharedInfo's static path fields are pointed at the temp folder. One shop set is
 * then added by hand, with full-size PNGs and thumbnails made by BitmapHelper. The lists live in
 * SharedInfo's static fields, so the paths must be set before initFrames and initStickers run.
 * freshProcess runs before the test.
 */
package com.vellelia.hcamera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vellelia.hcamera.R;
import com.vellelia.hcamera.StandIn;
import com.vellelia.hcamera.datamodels.Frame;
import com.vellelia.hcamera.datamodels.Sticker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FrameStickerCatalogueTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a blank w x h PNG, making its folders first; only the file and its size matter here,
     * not its pixels.
     */
    private static void png(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Before
    public void freshProcess() {
        StandIn.freshProcess();
    }

    @Test
    public void catalogueListsTheBundledSetsThenShopDownloads() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The bundled zips, copied and extracted the way CheckSystemActivity does it.
        String media = tmp.getRoot().getPath();
        // Each zip is copied into the media folder before it is extracted from there, so the order
        // inside the loop matters.
        for (String zip : new String[] {"stickers.zip", "frames.zip"}) {
            FileSystemManager.moveFileFromAssets(ctx, zip, media);
            FileSystemManager.extractZipFile(media + "/" + zip, true);
        }
        // These static paths are what the catalogue builders are expected to scan, so they must
        // point at the extracted folders before initFrames and initStickers run.
        SharedInfo.PATH_STICKERS = media + "/stickers";
        SharedInfo.PATH_FRAMES = media + "/frames";
        SharedInfo.PATH_FRAMES_11 = SharedInfo.PATH_FRAMES + "/Frame_1x1";
        SharedInfo.PATH_FRAMES_43 = SharedInfo.PATH_FRAMES + "/Frame_4x3";

        // Shop downloads, laid out as ShopController leaves them ("Cute Cats" at time 1700000000).
        png(new File(SharedInfo.PATH_STICKERS + "/1700000000-Cute+Cats/cat.png"), 50, 50);
        File shop11 = new File(SharedInfo.PATH_FRAMES + "/1700000000-Cute+Cats/Frame_1x1");
        File shop43 = new File(SharedInfo.PATH_FRAMES + "/1700000000-Cute+Cats/Frame_4x3");
        // 600x600 and 450x600 match the 1:1 and 4:3 ratios of the two frame folders.
        png(new File(shop11, "cat.png"), 600, 600);
        png(new File(shop43, "cat.png"), 450, 600);
        for (File ratio : new File[] {shop11, shop43}) {
            new File(ratio, "thumb").mkdir();
            // Each thumbnail goes into the thumb subfolder of its ratio folder, which is where the
            // catalogue's thumb paths are expected to point.
            BitmapHelper.saveBitmapAsThumbnail(ctx, ratio + "/cat.png", ratio + "/thumb");
        }
        int pickerSize = ctx.getResources().getDimensionPixelSize(R.dimen.picker_item_size);
        // The thumbnail width must equal the picker item size, checked here on the 4:3 frame.
        assertEquals(pickerSize, BitmapFactory.decodeFile(shop43 + "/thumb/cat.png").getWidth());

        SharedInfo.initFrames();
        SharedInfo.initStickers();

        // Before any picker choice, frameItems is the 1:1 list itself, not a copy.
        assertSame(SharedInfo.frameItems11, SharedInfo.frameItems);
        // Expected types, indexed by t: 3 for every entry of the 1:1 list and 4 for every entry of
        // the 4:3 list.
        int[] types = {3, 4};
        int t = 0;
        for (ArrayList<Frame> list : Arrays.asList(SharedInfo.frameItems11, SharedInfo.frameItems43)) {
            // "no frame", the two bundled frames, then the shop's one.
            assertEquals(4, list.size());
            assertEquals("", list.get(0).getImagePath());
            for (Frame f : list) {
                assertTrue(f.getThumbPath(), new File(f.getThumbPath()).isFile());
                assertEquals(types[t], f.getType());
            }
            assertEquals("Frame_01", list.get(1).getName());
            assertTrue(list.get(2).getThumbPath().endsWith("/thumb/Frame_02.png"));
            Frame shop = list.get(3);
            assertEquals("Cute Cats", shop.getSetName());
            // On disk the shop folder keeps its time prefix and the + sign, while getSetName gives
            // the plain name Cute Cats.
            assertTrue(shop.getThumbPath().endsWith("1700000000-Cute+Cats/" + (t == 0 ? "Frame_1x1" : "Frame_4x3") + "/thumb/cat.png"));
            t++;
        }

        // Seven stickers in all: the six bundled ones come first, and the shop's cat is last.
        assertEquals(7, SharedInfo.stickerItems.size());
        Sticker first = SharedInfo.stickerItems.get(0);
        assertEquals("Basic", first.getSetName());
        assertTrue(new File(first.getImagePath()).isFile());
        Sticker last = SharedInfo.stickerItems.get(6);
        assertEquals("Cute Cats", last.getSetName());
        assertEquals("cat", last.getName());

        // After a new download the lists are rebuilt and the 4:3 picker stays on 4:3.
        SharedInfo.frameItems = SharedInfo.frameItems43;
        // Rebuilding while frameItems points at the 4:3 list must leave it on the rebuilt 4:3 list
        // rather than fall back to 1:1.
        SharedInfo.initFrames();
        assertSame(SharedInfo.frameItems43, SharedInfo.frameItems);
    }
}
