/*
 * Exercises PhotoEditActivity on a photo the test writes itself: a 1024 by 768 JPEG, red on the
 * left half and blue on the right. That layout lets every filter, flip, rotate and blur be checked
 * by sampling a few pixels. openEditor builds the editor with the extras the camera passes.
 * Helpers read ImageEditingSurface's preview bitmap and frame by reflection. Edits arrive through
 * clicks and touch events, and tap waits until the surface holds a new preview, so checks read the
 * reworked picture. The second test decodes the saved file from the path the media scanner
 * recorded.
 */
package com.vellelia.hcamera.activities;

import static com.vellelia.hcamera.StandIn.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.vellelia.hcamera.R;
import com.vellelia.hcamera.StandIn;
import com.vellelia.hcamera.datamodels.Frame;
import com.vellelia.hcamera.datamodels.Sticker;
import com.vellelia.hcamera.subviews.ImageEditingSurface;
import com.vellelia.hcamera.subviews.ImageEditingView;
import com.vellelia.hcamera.utils.SavingMedia;
import com.wolcan.library.widgets.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The editor and its save, opened as the camera opens it after a shot. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditActivityTest {
    /**
     * Two colours far apart in red minus blue, so redness alone tells the halves apart: red gives
     * 180 - 40 = 140 and blue gives 40 - 170 = -130.
     */
    static final int RED = Color.rgb(180, 60, 40), BLUE = Color.rgb(40, 80, 170);

    /** A new app process: the sticker and frame lists are built again from the folders of this run. */
    @Before
    public void freshProcess() {
        StandIn.freshProcess();
    }

    /** The app's start until it opens the camera, the camera's photo (red left, blue right), its editor call. */
    static PhotoEditActivity openEditor() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CheckSystemActivity check = StandIn.launch(null);

        // Clipping the canvas to x below 512 paints red over the left half only, leaving the right
        // half blue.
        Bitmap photo = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
        photo.eraseColor(BLUE);
        Canvas half = new Canvas(photo);
        half.clipRect(0, 0, 512, 768);
        half.drawColor(RED);
        File file = SavingMedia.getOutputMediaFile(1);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }

        // The editor is pointed at the written file through image_path; with these extras, the
        // first test finds Frame_01 and a square 320 by 320 preview.
        Intent edit = new Intent(check, PhotoEditActivity.class).putExtra("image_path", file.getPath())
                .putExtra("frame_index", 1).putExtra("ratio", 11);
        PhotoEditActivity act = Robolectric.buildActivity(PhotoEditActivity.class, edit).setup().get();
        // The preview is produced later, so openEditor returns only once bgImage is set.
        await(() -> preview(act) != null);
        return act;
    }

    static ImageEditingSurface surface(PhotoEditActivity act) {
        return (ImageEditingSurface) ((ImageEditingView) act.findViewById(R.id.image_edit_view)).getChildAt(0);
    }

    static Bitmap preview(PhotoEditActivity act) {
        // bgImage and frame are private fields read by name, so renaming them in
        // ImageEditingSurface breaks these helpers only when the tests run.
        return ReflectionHelpers.getField(surface(act), "bgImage");
    }

    static Frame frame(PhotoEditActivity act) {
        return ReflectionHelpers.getField(surface(act), "frame");
    }

    /** Taps and waits for the picture that the tap reworks. */
    static Bitmap tap(PhotoEditActivity act, Runnable tap) throws Exception {
        Bitmap before = preview(act);
        tap.run();
        // This compares by identity, so the rework must put a new Bitmap in bgImage; a change made
        // in place to the old bitmap would never end the wait.
        await(() -> preview(act) != before);
        return preview(act);
    }

    static void touch(View v, float x, float y, int... actions) {
        // Every event has down time, event time and meta state 0, and all actions of one call
        // share the same point.
        for (int action : actions) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, x0, y0, MotionEvent.ACTION_DOWN);
        // The move and the up land on the end point, so a drag is one jump with no steps between.
        touch(v, x1, y1, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
    }

    /** Opens the sticker or frame picker and taps an item of its first page. */
    static void pick(PhotoEditActivity act, int button, int pager, int item) {
        act.findViewById(button).performClick();
        // Idling lets the picker open before its first page is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) act.findViewById(pager)).getChildAt(0).findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Red less blue: over 60 in the red half, under -60 in the blue one. */
    static int redness(Bitmap b, int x, int y) {
        return Color.red(b.getPixel(x, y)) - Color.blue(b.getPixel(x, y));
    }

    static void assertColour(int expected, int actual) {
        // Shifts 0, 8 and 16 take the blue, green and red bytes, each compared within 8; alpha is
        // ignored.
        for (int shift = 0; shift < 24; shift += 8) assertEquals(expected >> shift & 255, actual >> shift & 255, 8);
    }

    static void answerLeave(PhotoEditActivity act, int button) {
        // On an unsaved edit, back shows the leaving alert; the button pressed decides whether the
        // screen finishes.
        act.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(act.getString(R.string.alert_leaving_edit),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        StandIn.press(button);
    }

    @Test
    public void filtersStickersFramesAdjustAndLeaving() throws Exception {
        PhotoEditActivity act = openEditor();
        ImageEditingSurface s = surface(act);
        Bitmap photo = preview(act);
        assertEquals(320 * 320, photo.getWidth() * photo.getHeight());
        // At 320 px, (5, 5) lies in the red half and (300, 300) in the blue one.
        int left = photo.getPixel(5, 5), right = photo.getPixel(300, 300);

        // Every filter of the list reworks the picture; Normal (the first) brings it back.
        HorizontalListView filters = act.findViewById(R.id.gallery_filters);
        assertEquals(16, filters.getChildCount());
        // f runs 1 to 16, so pos goes 1..15 and then 0. Normal is tapped last and must restore
        // both samples exactly, while every other filter must change at least one of them.
        for (int f = 1; f <= 16; f++) {
            int pos = f % 16;
            Bitmap b = tap(act, () -> filters.performItemClick(filters.getChildAt(pos), pos, pos));
            int l = b.getPixel(5, 5), r = b.getPixel(300, 300);
            assertEquals("filter " + pos, pos == 0, l == left && r == right);
            // Filter 1 must raise left red plus right green by over 60, filter 7 must give red
            // equal to blue on the left and red equal to green on the right, and filter 8 must
            // turn the blue sample into red above green above blue.
            if (pos == 1) assertTrue(Color.red(l) + Color.green(r) > Color.red(left) + Color.green(right) + 60);
            if (pos == 7) assertTrue(Color.red(l) == Color.blue(l) && Color.red(r) == Color.green(r));
            if (pos == 8) assertTrue(Color.red(r) > Color.green(r) && Color.green(r) > Color.blue(r));
        }

        // A sticker from the picker, dragged, then scaled and turned by its handle.
        pick(act, R.id.bt_stickers, R.id.pager_stickers, R.id.iv_item_0);
        Sticker sticker = s.stickers.get(0);
        drag(s, 160, 160, 200, 180);
        // Dragging moves the sticker by the whole offset, from 160,160 to the drag's end point.
        assertEquals("200.0,180.0", sticker.getX() + "," + sticker.getY());
        // This drag starts on the sticker's handle; ending at 200,286 must give a scale of 1.5 and
        // a 45 degree turn.
        drag(s, 150, 230, 200, 286);
        assertEquals(1.5f, sticker.getScale(), 0.01);
        assertEquals(45f, sticker.getRotation() % 360, 0.1);
        // A second one is removed by its close handle.
        pick(act, R.id.bt_stickers, R.id.pager_stickers, R.id.iv_item_3);
        assertEquals(2, s.stickers.size());
        // A tap at 210,110 hits the second sticker's close handle, leaving only the first.
        touch(s, 210, 110, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(Arrays.asList(sticker), s.stickers);

        // The camera's frame, then another from the picker.
        assertEquals("Frame_01", frame(act).getName());
        pick(act, R.id.bt_frames, R.id.pager_frames, R.id.iv_item_2);
        assertEquals("Frame_02", frame(act).getName());

        // Adjust: brightness, flip, spot blur, rotate.
        act.findViewById(R.id.bt_adjust).performClick();
        act.findViewById(R.id.bt_sub_brightness).performClick();
        SeekBar light = act.findViewById(R.id.sb_brightness);
        Bitmap b = tap(act, () -> light.setProgress(75));
        // setProgress does not call onStopTrackingTouch, so that callback is called by hand
        // through the shadow's listener.
        shadowOf(light).getOnSeekBarChangeListener().onStopTrackingTouch(light);
        // Brightness must lift the blue half's green by more than 20.
        assertTrue(Color.green(b.getPixel(300, 300)) > Color.green(right) + 20);

        b = tap(act, () -> act.findViewById(R.id.bt_sub_flip).performClick());
        // After the flip, the blue half is on the left and the red half on the right.
        assertTrue(redness(b, 5, 5) < -60 && redness(b, 300, 300) > 60);

        act.findViewById(R.id.bt_sub_blur).performClick();
        // The blur choices appear in the latest PopupWindow, and its first child is tapped.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(0).performClick();
        // Before the surface is touched, x 158 is still blue, just right of the middle, which is
        // 160 at this size.
        assertTrue(redness(b, 158, 300) < -60);
        b = tap(act, () -> touch(s, 50, 50, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP));
        // Blurred away from the spot (the halves run together), sharp in it.
        assertTrue(Math.abs(redness(b, 158, 300)) < 60 && redness(b, 50, 50) < -60);

        b = tap(act, () -> act.findViewById(R.id.bt_sub_rotate).performClick());
        // After the rotate, both top samples are blue and the bottom-left sample is red.
        assertTrue(redness(b, 5, 5) < -60 && redness(b, 300, 5) < -60 && redness(b, 5, 300) > 60);

        // 4:3 reloads the photo narrower, without rotation, frame list 4:3; 1:1 again.
        b = tap(act, () -> act.findViewById(R.id.bt_sub_size).performClick());
        // The 4:3 size narrows the preview to 240 by 320, disables rotate and switches the frame
        // to type 4.
        assertEquals("240x320", b.getWidth() + "x" + b.getHeight());
        assertFalse(act.findViewById(R.id.bt_sub_rotate).isEnabled());
        assertEquals(4, frame(act).getType());
        b = tap(act, () -> act.findViewById(R.id.bt_sub_size).performClick());
        assertEquals(320, b.getWidth());
        assertEquals(3, frame(act).getType());

        // Leaving: cancel stays, discard leaves.
        answerLeave(act, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(act.isFinishing());
        answerLeave(act, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(act.isFinishing());
    }

    @Test
    public void savedAsJpegWithStickerAndFrameThenAlreadySaved() throws Exception {
        PhotoEditActivity act = openEditor();
        ImageEditingSurface s = surface(act);
        // The green square sticker, dragged to (240, 240) of the 320 px preview; the camera's orange frame; B&W.
        pick(act, R.id.bt_stickers, R.id.pager_stickers, R.id.iv_item_5);
        // 240,240 of the 320 px preview scales by 768/320 = 2.4 to 576,576 in the saved image.
        drag(s, 160, 160, 240, 240);
        HorizontalListView filters = act.findViewById(R.id.gallery_filters);
        tap(act, () -> filters.performItemClick(filters.getChildAt(7), 7, 7));
        tap(act, () -> act.findViewById(R.id.bt_sub_flip).performClick());

        // Leaving, the user answers save.
        answerLeave(act, AlertDialog.BUTTON_POSITIVE);
        // The save finishes later, so the toast is awaited.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(act.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
        assertNotNull("the page draws again", ReflectionHelpers.getField(s, "_thread"));
        // ShadowMediaScannerConnection records every scanned path, and the first one is the saved
        // file.
        String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(saved, saved.contains("/Pictures/HCamera/HCAM_"));
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        Bitmap b = BitmapFactory.decodeFile(saved, jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        // The save is square at 768 by 768, 2.4 times the preview.
        assertEquals(768 * 768, b.getWidth() * b.getHeight());
        assertColour(Color.rgb(67, 160, 71), b.getPixel(576, 576));
        // (3, 384) lies on the frame's left edge, halfway down.
        assertColour(Color.rgb(255, 128, 1), b.getPixel(3, 384));
        // The photo in black and white, as filtered, and flipped: the red half is now on the right.
        for (int p : new int[] {b.getPixel(200, 384), b.getPixel(600, 200)}) {
            assertEquals(Color.red(p), Color.blue(p), 3);
            assertEquals(Color.green(p), Color.blue(p), 3);
        }
        // The grey from the red half must be lighter than the grey from the blue half by more than
        // 10, so the lighter pixel at x 600 shows the red half is now on the right.
        assertTrue(Color.red(b.getPixel(600, 200)) > Color.red(b.getPixel(200, 384)) + 10);

        // The Save button then only tells that it is saved.
        ShadowToast.reset();
        act.findViewById(R.id.bt_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(act.getString(R.string.image_already_saved), ShadowToast.getTextOfLatestToast());
        // Still one scanned path, so no second file was written.
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        // Saved, so leaving asks nothing.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }
}
