/*
 * Builds output paths for captured and edited media in an HCamera folder under the public Pictures
 * or Movies directory, creating the folder first.
 */
package com.vellelia.hcamera.utils;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the app's photos and videos go: Pictures/HCamera and Movies/HCamera on external storage.
 */
public class SavingMedia {

    /**
     * A new, time-stamped file for a camera photo (1), a video (2) or an edited photo (3), with
     * its folder made; null for another type.
     */
    public static File getOutputMediaFile(int type) {
        // Only videos go to Movies; both photo types share Pictures.
        String folder = (type == 2) ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        File dir = new File(Environment.getExternalStoragePublicDirectory(folder), "HCamera");
        dir.mkdirs();

        // The millisecond stamp in US digits keeps names distinct for captures within the same
        // second and sortable by time.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        switch (type) {
            case 1:
                return new File(dir, "IMG_" + timeStamp + ".jpg");
            case 2:
                return new File(dir, "VID_" + timeStamp + ".mp4");
            case 3:
                return new File(dir, "HCAM_" + timeStamp + ".jpg");
            default:
                return null;
        }
    }
}
