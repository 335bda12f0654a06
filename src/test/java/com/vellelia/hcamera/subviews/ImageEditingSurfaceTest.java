package com.vellelia.hcamera.subviews;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;

import com.vellelia.hcamera.R;
import com.vellelia.hcamera.datamodels.Frame;
import com.vellelia.hcamera.datamodels.Sticker;
import com.vellelia.hcamera.utils.FileSystemManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageEditingSurfaceTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static String save(Bitmap b, File f, Bitmap.CompressFormat format) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        b.compress(format, 95, out);
        out.close();
        return f.getPath();
    }

    private static Bitmap solid(int w, int h, int colour) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        return b;
    }

    private static void assertColour(int expected, Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        assertEquals(x + "," + y, expected, Color.rgb(Color.red(p) > 127 ? 255 : 0,
                Color.green(p) > 127 ? 255 : 0, Color.blue(p) > 127 ? 255 : 0));
    }

    @Test
    public void saveDrawsFrameAndStickerOntoTheFullSizePicture() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ImageEditingView view = new ImageEditingView(act, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The editor keeps the full picture (600 px) in the temp file and shows a 200 px preview.
        save(solid(600, 600, Color.GREEN), FileSystemManager.getTempFile(), Bitmap.CompressFormat.JPEG);
        view.setBackgroundBitmap(solid(200, 200, Color.GREEN));

        // A 1:1 frame, transparent but for a red band over its top tenth.
        Bitmap frame = solid(300, 300, Color.TRANSPARENT);
        Canvas band = new Canvas(frame);
        band.clipRect(0, 0, 300, 30);
        band.drawColor(Color.RED);
        String framePath = save(frame, tmp.newFile("band.png"), Bitmap.CompressFormat.PNG);
        view.setFrame(new Frame(framePath, framePath, 3, "Test", "band"));

        Sticker sticker = new Sticker(save(solid(40, 40, Color.BLUE), tmp.newFile("dot.png"),
                Bitmap.CompressFormat.PNG), "Test", "dot");
        view.addSticker(sticker);
        // The preview is centred on the surface; this puts the sticker at (100,100) of the preview.
        float surfaceWidth = act.getResources().getDimension(R.dimen.image_edit_width);
        sticker.setXY(surfaceWidth / 2, 100);

        Bitmap result = view.saveImage();

        assertEquals(600, result.getWidth());
        assertEquals(600, result.getHeight());
        assertColour(Color.RED, result, 300, 20);
        assertColour(Color.RED, result, 590, 50);
        // The sticker is scaled by 3 with the picture, centred at (300,300).
        int half = act.getResources().getDimensionPixelSize(R.dimen.load_sticker_size) * 3 / 2;
        assertColour(Color.BLUE, result, 300, 300);
        assertColour(Color.BLUE, result, 300 - half + 5, 300 + half - 5);
        assertColour(Color.GREEN, result, 300 - half - 5, 300);
        assertColour(Color.GREEN, result, 300, 590);
    }
}
