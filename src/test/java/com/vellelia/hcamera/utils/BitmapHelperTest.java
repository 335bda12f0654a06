/*
 * Checks BitmapHelper's crops, rotation and mirroring with pictures whose colours show which way
 * they ended up. photo draws a 400x300 JPEG, red on the left half and blue on the right, and
 * writes an EXIF orientation tag into the saved file. colour sorts a pixel loosely into red, blue
 * or other, so JPEG artefacts don't fail the checks. The first test crops such photos to 1:1 and
 * 4:3 under three orientations and checks where each colour lands. The second follows a single red
 * pixel on a 4x2 bitmap through rotation, mirroring and the EXIF-to-degrees mapping.
 */
package com.vellelia.hcamera.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BitmapHelperTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A 400x300 camera JPEG, left half red and right half blue, tagged with an EXIF orientation. */
    private String photo(int orientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLUE);
        // The clip limits the second fill to the left 200 columns, so blue stays only on the right
        // half.
        c.clipRect(0, 0, 200, 300);
        c.drawColor(Color.RED);
        File f = tmp.newFile();
        FileOutputStream out = new FileOutputStream(f);
        // JPEG blurs the seam between the halves, which is why colour uses thresholds rather than
        // exact values.
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        ExifInterface exif = new ExifInterface(f.getPath());
        // The tag is added after compressing because Bitmap.compress writes no EXIF;
        // saveAttributes then rewrites the file in place.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
        exif.saveAttributes();
        return f.getPath();
    }

    private static String colour(Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        // The main channel must be above 200 and the other below 60; pixels on or near the seam
        // fall through to other.
        return Color.red(p) > 200 && Color.blue(p) < 60 ? "red" : Color.blue(p) > 200 && Color.red(p) < 60 ? "blue" : "other";
    }

    @Test
    public void cropsFollowTheOrientationTheCameraWrites() throws Exception {
        // Portrait shot: stored landscape, ROTATE_90 turns it clockwise, so the left half goes on top.
        Bitmap square = BitmapHelper.cropScaleBitmapTo1x1(photo(ExifInterface.ORIENTATION_ROTATE_90), 120);
        assertEquals(120, square.getWidth());
        assertEquals(120, square.getHeight());
        // Samples at the horizontal centre near the top and near the bottom, well clear of the
        // seam, which lies on row 60 after the turn.
        assertEquals("red", colour(square, 60, 10));
        assertEquals("blue", colour(square, 60, 110));

        Bitmap portrait = BitmapHelper.cropScaleBitmapTo4x3(photo(ExifInterface.ORIENTATION_ROTATE_90), 160);
        // For 4:3 the size passed is the long side: 160 gives a 120-wide, 160-tall portrait once
        // the ROTATE_90 tag is applied.
        assertEquals(120, portrait.getWidth());
        assertEquals(160, portrait.getHeight());
        assertEquals("red", colour(portrait, 60, 10));
        assertEquals("blue", colour(portrait, 60, 150));

        // Landscape shot (NORMAL): the centre square keeps red left and blue right.
        square = BitmapHelper.cropScaleBitmapTo1x1(photo(ExifInterface.ORIENTATION_NORMAL), 120);
        // On a NORMAL photo the seam stays vertical, so the samples are taken at the left and
        // right edges of the middle row.
        assertEquals("red", colour(square, 10, 60));
        assertEquals("blue", colour(square, 110, 60));

        // ROTATE_270 turns it the other way: the left half ends at the bottom.
        portrait = BitmapHelper.cropScaleBitmapTo4x3(photo(ExifInterface.ORIENTATION_ROTATE_270), 160);
        assertEquals("blue", colour(portrait, 60, 10));
        assertEquals("red", colour(portrait, 60, 150));
    }

    @Test
    public void rotatesClockwiseAndMirrors() {
        // Only pixel (0,0) is red, so a single pixel is enough to show where each transform moves
        // it.
        Bitmap b = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        b.setPixel(0, 0, Color.RED);
        Bitmap turned = BitmapHelper.rotateBitmap(b);
        assertEquals(2, turned.getWidth());
        // A clockwise turn makes the 4x2 bitmap 2x4, and its top-left corner becomes the
        // top-right, (1,0).
        assertEquals(Color.RED, turned.getPixel(1, 0));
        // A horizontal mirror of the 4-wide bitmap sends (0,0) to (3,0).
        assertEquals(Color.RED, BitmapHelper.flipBitmap(b).getPixel(3, 0));
        assertEquals(180, BitmapHelper.convertExifOrientToDegrees(b, ExifInterface.ORIENTATION_ROTATE_180));
    }
}
