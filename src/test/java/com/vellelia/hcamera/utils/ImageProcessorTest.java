/*
 * Checks ImageProcessor's filters on a 48x48 picture by measuring pixel statistics rather than
 * exact colours. The @Before method paints a gradient with a one-pixel checker over it, keeps its
 * pixels in before and builds a fresh ImageProcessor around it. r, g, b and lum read the channels
 * and a weighted luminance from packed ARGB ints. The vignette filters each get their own copy of
 * the picture. The other filters are checked for brightening, softening and the number of levels
 * left, and the photo looks also for leaving the caller's bitmap unchanged.
 */
package com.vellelia.hcamera.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The editor's filters (PhotoEditController's FilterBitmapTask) on a small photo. */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {

    static final int W = 48, H = 48;
    Bitmap original;
    int[] before;
    /**
     * The no-argument filters (glow, posterize) have only the bitmap given to this constructor to
     * work on.
     */
    ImageProcessor processor;

    /** A colour gradient with a 1px checker on top, so blurring shows. */
    @Before
    public void photo() {
        original = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // Every other pixel gets 40 more red and green, a checker whose sharp steps a blur
                // flattens.
                int d = (x + y) % 2 == 0 ? 40 : 0;
                // Red rises 3 per column from 40, green 3 per row from 60 and blue falls 2 per
                // column from 150; at (47,47) this gives red 221, green 241 and blue 56, all
                // within 0..255.
                original.setPixel(x, y, 0xff000000 | (40 + 3 * x + d) << 16 | (60 + 3 * y + d) << 8 | (150 - 2 * x));
            }
        before = pixels(original);
        processor = new ImageProcessor(original);
    }

    static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    static int r(int c) { return (c >> 16) & 0xff; }
    static int g(int c) { return (c >> 8) & 0xff; }
    static int b(int c) { return c & 0xff; }
    /**
     * Rec. 601 luma weights.
     */
    static double lum(int c) { return 0.299 * r(c) + 0.587 * g(c) + 0.114 * b(c); }

    Bitmap copy() {
        // Gives each vignette call its own mutable bitmap, so original and before stay matched for
        // the later tests.
        return original.copy(Bitmap.Config.ARGB_8888, true);
    }

    @Test
    public void vignetteFiltersDarkenTheEdgesAndTint() {
        // Centre (24,24), radius 36, three quarters of the width.
        Bitmap cool = processor.applyCool(copy(), W / 2, H / 2, W * 0.75f);
        int[] p = pixels(cool);
        // Row-major index of pixel (24,24): 24*48+24 = 1176.
        int centre = (H / 2) * W + W / 2;
        assertTrue("blue is raised in the middle", b(p[centre]) > b(before[centre]) * 1.4);
        // Pixel 0 is the top-left corner, the farthest point from the centre.
        assertTrue("the corner is darkened", lum(p[0]) < lum(before[0]) * 0.8);

        Bitmap vivid = processor.applyVivid(copy(), W / 2, H / 2, W * 0.75f);
        assertTrue("red is raised", r(pixels(vivid)[centre]) > r(before[centre]) * 1.6);
    }

    @Test
    public void glowBrightensAndSoftens() {
        int[] p = pixels(processor.applyGlow());
        double sum = 0, sumBefore = 0, edge = 0, edgeBefore = 0;
        // Stops one short so that i+1 stays in range; pairs across row ends are summed too, the
        // same way before and after.
        for (int i = 0; i < p.length - 1; i++) {
            sum += lum(p[i]);
            sumBefore += lum(before[i]);
            edge += Math.abs(lum(p[i]) - lum(p[i + 1]));
            edgeBefore += Math.abs(lum(before[i]) - lum(before[i + 1]));
        }
        assertTrue(sum > sumBefore * 1.2);
        // A blur should wipe out most of the checker's steps between neighbours: their summed size
        // must drop below a third.
        assertTrue(edge < edgeBefore / 3);
    }

    @Test
    public void posterizeLimitsTheLevels() {
        Set<Integer> reds = new HashSet<>();
        for (int c : pixels(processor.applyPosterize())) reds.add(r(c));
        // Between 4 and 15 distinct red values must remain over the whole picture.
        assertTrue(reds.size() <= 15);
        assertTrue(reds.size() > 3);
    }

    @Test
    public void photoLooksAreEachTheirOwn() {
        List<Bitmap> looks = Arrays.asList(processor.applyXPRO(original, false), processor.applyHDR(original),
                processor.applyEarlyBird(original, false), processor.applyHudson(original, false),
                processor.applyLofi(original, false), processor.applyRetro(original), processor.applyCyano(original));
        // Checked only after all seven looks have run on original.
        assertArrayEquals("the caller's bitmap is left alone", before, pixels(original));
        Set<String> seen = new HashSet<>();
        // Seeding the set with the untouched pixels makes a look that changes nothing fail as
        // well.
        seen.add(Arrays.toString(before));
        for (Bitmap look : looks) {
            assertEquals(W, look.getWidth());
            assertEquals(H, look.getHeight());
            assertTrue("a look of its own", seen.add(Arrays.toString(pixels(look))));
        }
        // Index 6 of looks is applyCyano and index 4 is applyLofi, by their order in the list.
        for (int c : pixels(looks.get(6))) assertTrue("cyano is a blue monochrome", b(c) > g(c) && g(c) > r(c));
        int[] lofi = pixels(looks.get(4));
        // Compares the bottom-right pixel with the one a row up and one column left; their
        // luminances must be within 30.
        assertEquals("the softened lo-fi keeps its border", lum(lofi[W * H - 1]), lum(lofi[W * H - W - 2]), 30);
    }
}
