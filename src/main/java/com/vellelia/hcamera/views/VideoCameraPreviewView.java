/*
 * Runs the video camera preview screen: it inflates the layout, sends every button click to the
 * controller, and drives the recording indicators. initLayout finds the views and initValue wires
 * them up, so initValue must run after initLayout. updateRotateButtons turns the buttons and
 * records the final angle in currentDegree. startRecording reads that angle to choose and start
 * one of the two chronometers. Each chronometer tick calls getTime, which advances the shared
 * static counters and makes the record button blink. stopRecording shows the saved text, clears it
 * two seconds later and zeroes the counters.
 */
package com.vellelia.hcamera.views;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.ThumbnailUtils;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.CoreMobileView;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.utils.SharedInfo;

public class VideoCameraPreviewView extends CoreMobileView {

    //Buttons that are rotated along with the device orientation
    Button btRecord;
    Button btPhotoVideo;
    Button btGallery;
    Button btInfo;
    Button btContest;
    AnimationDrawable redDotAnimation;
    Chronometer mChronometer;
    Chronometer mChronometer2;
    ImageView ivRedDot;
    ImageView ivGalleryThumb;
    CountDownTimer cdTimer;

    /**
     * Elapsed recording time, static so all instances share one count; only getTime advances it
     * and resetTime zeroes it.
     */
    public static int hoursPast = 0;
    public static int minutesPast = 0;
    public static int secondsPast = 0;
    //Current degrees of portions of the screen, initially landscape
    float currentDegree = 90f;
    /**
     * 1 when mChronometer counts the current recording, 2 when mChronometer2 does; set by
     * startRecording and read by stopRecording to choose where the saved text goes.
     */
    int whichChronoActive;
    ImageLoader imageLoader;
    DisplayImageOptions optionsDisplayImage;


    public VideoCameraPreviewView(CoreController controller) {
        super(controller);
    }

    protected void initLayout() {
        act.setContentView(R.layout.video_camera_preview);
        btInfo = (Button) act.findViewById(R.id.bt_info);
        btRecord = (Button) act.findViewById(R.id.bt_record);
        btPhotoVideo = (Button) act.findViewById(R.id.bt_photo_video);
        btGallery = (Button) act.findViewById(R.id.bt_gallery);
        btContest = (Button) act.findViewById(R.id.bt_contest);
        ivRedDot = (ImageView) act.findViewById(R.id.iv_red_dot);
        mChronometer = (Chronometer) act.findViewById(R.id.chronometer);
        mChronometer2 = (Chronometer) act.findViewById(R.id.chronometer2);
        ivGalleryThumb = (ImageView) act.findViewById(R.id.iv_gallery_thumb);

        // Both stay hidden until startRecording shows the one it uses.
        mChronometer.setVisibility(View.GONE);
        mChronometer2.setVisibility(View.GONE);
    }

    protected void initValue() {
        // The controller is the click listener for every button and the thumbnail, so it must tell
        // them apart by view.
        btInfo.setOnClickListener(controller);
        btRecord.setOnClickListener(controller);
        btGallery.setOnClickListener(controller);
        btPhotoVideo.setOnClickListener(controller);
        btContest.setOnClickListener(controller);
        ivGalleryThumb.setOnClickListener(controller);
        btPhotoVideo.setSelected(true);
        mChronometer.setText("");
        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // The text shows how many ticks getTime has counted, not the chronometer's own
                // base time. After getTime runs, an even secondsPast selects bt_record_on, so the
                // first tick (1) shows off and the second (2) shows on.
                chronometer.setText(getTime());
                //blinking
                if (secondsPast % 2 == 0) {
                    btRecord.setBackgroundResource(R.drawable.bt_record_on);
                } else {
                    btRecord.setBackgroundResource(R.drawable.bt_record_off);
                }

            }
        });

        mChronometer2.setText("");
        mChronometer2.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Same behaviour as the first listener; startRecording starts just one of the two
                // chronometers for a recording.
                chronometer.setText(getTime());
                //blinking
                if (secondsPast % 2 == 0) {
                    btRecord.setBackgroundResource(R.drawable.bt_record_on);
                } else {
                    btRecord.setBackgroundResource(R.drawable.bt_record_off);
                }
            }
        });

        imageLoader = ImageLoader.getInstance();
        optionsDisplayImage = new DisplayImageOptions.Builder().displayer(new FadeInBitmapDisplayer(800))
                .cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Passing null makes it show the newest video in the media store.
        setGalleryThumbnail(null);
    }


    public void cleanUp() {

    }

    /**
     * To update Rotate Screen
     *
     * @param fromDegree : original degree
     * @param toDegree   : to degree
     */
    public void updateRotateButtons(float fromDegree, float toDegree) {
        //rotation
        Animation anim1, anim4, anim7;
        // The 90 and 270 inputs are swapped, and 0 becomes 360 when coming from 90, so the turn
        // covers 90 degrees. For example, (90, 0) becomes (270, 360) here and (180, 270) after the
        // shift below.
        if (fromDegree == 90) {
            fromDegree = 270;
            if (toDegree == 0) {
                toDegree = 360;
            }
        } else if (fromDegree == 270) {
            fromDegree = 90;
        }

        // The same swap for the target; 0 becomes 360 when heading to 90. For example, (0, 90)
        // becomes (360, 270) and then (270, 180) after the shift.
        if (toDegree == 90) {
            toDegree = 270;
            if (fromDegree == 0) {
                fromDegree = 360;
            }
        } else if (toDegree == 270) {
            toDegree = 90;
        }

        // Shifts both angles into the layout's frame, where 90 on the device maps to 180 in the
        // animation.
        fromDegree -= 90;
        toDegree -= 90;

        // Each animation turns about the view's centre for 500 ms, and setFillAfter keeps the
        // final angle once it ends.
        anim1 = new RotateAnimation(fromDegree, toDegree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim1.setDuration(500);
        anim1.setFillAfter(true);
        btPhotoVideo.startAnimation(anim1);
        btGallery.startAnimation(anim1);

        anim4 = new RotateAnimation(fromDegree, toDegree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim4.setDuration(500);
        anim4.setFillAfter(true);
        btInfo.startAnimation(anim4);
        btContest.startAnimation(anim4);

        anim7 = new RotateAnimation(fromDegree, toDegree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim7.setDuration(500);
        anim7.setFillAfter(true);
        ivGalleryThumb.startAnimation(anim7);

        // Stores the shifted angle, so startRecording sees -90, 0, 90, 180 or 270 here, not the
        // raw device angle.
        currentDegree = toDegree;
    }

    /**
     * Start Recording
     */
    public void startRecording() {
        // Cancels a fade still pending from the last stop, so it cannot blank the text of the new
        // recording.
        if (cdTimer != null) {
            cdTimer.cancel();
        }
        ivRedDot.setBackgroundResource(R.drawable.red_dot_anim);
        redDotAnimation = (AnimationDrawable) ivRedDot.getBackground();
        redDotAnimation.start();

        Animation anim;

        // Pivot offsets in pixels from resources; the Y pivot is measured up from the bottom edge
        // of the screen.
        float pivotX = act.getResources().getDimension(R.dimen.chrono_pivot_x);
        float pivotY = act.getResources().getDimension(R.dimen.chrono_pivot_y);

        // Angles -90, 90 and 270 share mChronometer at a fixed -90 rotation, 180 uses
        // mChronometer2 turned about its centre, and any other value uses mChronometer unrotated.
        if (currentDegree == 90 || currentDegree == -90 || currentDegree == 270) {

            // Equal start and end angles give a still rotation rather than a turn, and
            // setFillAfter keeps it in place.
            anim = new RotateAnimation(-90, -90, pivotX, SharedInfo.SCREEN_HEIGHT - pivotY);
            anim.setFillAfter(true);
            mChronometer.setAnimation(anim);
            mChronometer.start();
            whichChronoActive = 1;

        } else if (currentDegree == 180) {
            anim = new RotateAnimation(180, 180,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setFillAfter(true);
            mChronometer2.setAnimation(anim);
            mChronometer2.start();

            whichChronoActive = 2;
        } else {
            //0 degree
            anim = new RotateAnimation(0, 0, pivotX, SharedInfo.SCREEN_HEIGHT - pivotY);
            anim.setFillAfter(true);
            mChronometer.setAnimation(anim);
            mChronometer.start();

            whichChronoActive = 1;
        }

        // Both start hidden (initLayout); the one counting this recording shows from here on.
        (whichChronoActive == 1 ? mChronometer : mChronometer2).setVisibility(View.VISIBLE);
    }

    /**
     * Stop Recording
     */
    public void stopRecording() {
        // Both chronometers are stopped, since only whichChronoActive records which one ran.
        redDotAnimation.stop();
        ivRedDot.setBackgroundDrawable(null);
        btRecord.setBackgroundResource(R.drawable.bt_record_off);
        mChronometer.stop();
        mChronometer2.stop();
        if (whichChronoActive == 1) {
            mChronometer.setText(act.getString(R.string.saved));
        } else {
            mChronometer2.setText(act.getString(R.string.saved));
        }
        // resetTime comes after the saved text is set, so the next recording's first tick shows
        // one second again.
        startCountDownToFade();
        resetTime();
    }

    /**
     * Get Elapsed Time
     *
     * @return formatted elapsed time
     */
    public String getTime() {
        // Carries over at 60. For example, 0:59:59 becomes 1:00:00, because seconds reaching 60
        // push minutes to 60, and those then roll into the hour.
        secondsPast++;
        if (secondsPast >= 60) {
            secondsPast = 0;
            minutesPast++;
        }
        if (minutesPast >= 60) {
            minutesPast = 0;
            hoursPast++;
        }
        return String.format(act.getString(R.string.time), hoursPast, minutesPast, secondsPast);
    }

    /**
     * Reset Elapsed Time
     */
    public void resetTime() {
        hoursPast = 0;
        minutesPast = 0;
        secondsPast = 0;
    }

    /**
     * To start count down before fading the text off
     */
    private void startCountDownToFade() {
        // Clears the saved text from both chronometers once the two-second countdown ends.
        cdTimer = new CountDownTimer(2000, 2000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                mChronometer.setText("");
                mChronometer2.setText("");
            }
        }.start();
    }

    /**
     * Set the gallery thumb nail image
     *
     * @param imgPath
     */
    public void setGalleryThumbnail(String imgPath) {
        if (imgPath == null) {
            // The column order matters: index 1 below reads DATA, the file path of the video.
            String[] projection = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_TAKEN,
                    MediaStore.Video.Media.MIME_TYPE
            };
            final Cursor cursor = act.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");

            // The sort is newest first, so the first row is the latest video; with no rows imgPath
            // stays null.
            if (cursor.moveToFirst()) {
                imgPath = cursor.getString(1);
            }
        }
        // A null path gives a null bitmap, which clears the thumbnail.
        Bitmap bitmapThumb = imgPath == null ? null : ThumbnailUtils.createVideoThumbnail(imgPath,
                MediaStore.Images.Thumbnails.MINI_KIND);

        ivGalleryThumb.setImageBitmap(bitmapThumb);
    }
}
