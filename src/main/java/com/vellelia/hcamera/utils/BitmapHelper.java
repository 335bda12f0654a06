/*
 * Bitmap transformations for the camera and the editor. cropScale turns a photo file into an
 * upright crop of a fixed size. It reads the EXIF rotation and works out the target in the stored,
 * unrotated orientation. It then decodes with a power-of-two subsample and crops, scales and
 * rotates in one createBitmap call. rotateBitmap and flipBitmap each return a transformed copy,
 * and saveBitmapAsThumbnail writes frame thumbnails through BitmapScaler.
 */
package com.vellelia.hcamera.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.vellelia.hcamera.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap work of the camera and the editor: EXIF orientation, crops to the two ratios, rotation,
 * mirroring and frame thumbnails.
 */
public class BitmapHelper {

    /** The clockwise rotation that shows the picture upright: 0, 90, 180 or 270. */
    public static int convertExifOrientToDegrees(Bitmap bitmap, int exifOrientation) {
        // Flip and transpose orientations, and unknown values, fall to 0 degrees.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /** The centre square of the upright photo, size x size. */
    public static Bitmap cropScaleBitmapTo1x1(String path, int size) throws IOException {
        return cropScale(path, size, size);
    }

    /** The centre 3:4 portrait of the upright photo, size high. */
    public static Bitmap cropScaleBitmapTo4x3(String path, int size) throws IOException {
        // Integer arithmetic: a size of 800 gives 600 x 800, and 1001 gives 750 x 1001.
        return cropScale(path, size * 3 / 4, size);
    }

    /**
     * Crops the largest centred width:height area of the upright picture and scales it to that
     * size. The crop is taken from the stored pixels, turned back by the EXIF rotation, and the
     * rotation is applied with the scaling.
     */
    private static Bitmap cropScale(String path, int width, int height) throws IOException {
        int degrees = convertExifOrientToDegrees(null, new ExifInterface(path)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        // Sideways EXIF means the stored pixels are landscape for a portrait target, so width and
        // height swap before cropping. Example: 600 x 800 with 90 degrees becomes w 800, h 600.
        boolean turned = degrees == 90 || degrees == 270;
        int w = turned ? height : width;
        int h = turned ? width : height;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the subsample while both halved sides still reach the target. Example: 4000 x
        // 3000 for 800 x 600 stops at 4, decoding 1000 x 750.
        while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap source = BitmapFactory.decodeFile(path, options);
        if (source == null) {
            throw new IOException("Cannot decode " + path);
        }

        int cropW = source.getWidth();
        // Takes the full width and the matching height, or the full height when that overflows.
        // Continuing: 1000 x 750 gives cropH round(1000*600/800) = 750, which fits, so both scales
        // are 0.8 and rotating 90 yields 600 x 800.
        int cropH = Math.round((float) cropW * h / w);
        if (cropH > source.getHeight()) {
            cropH = source.getHeight();
            cropW = Math.round((float) cropH * w / h);
        }
        Matrix matrix = new Matrix();
        matrix.postScale((float) w / cropW, (float) h / cropH);
        matrix.postRotate(degrees);
        Bitmap result = Bitmap.createBitmap(source, (source.getWidth() - cropW) / 2,
                (source.getHeight() - cropH) / 2, cropW, cropH, matrix, true);
        // createBitmap can hand back the source itself, and recycling it then would destroy the
        // result.
        if (result != source) source.recycle();
        return result;
    }

    /** A new bitmap turned 90 degrees clockwise. */
    public static Bitmap rotateBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** A new bitmap mirrored left to right. */
    public static Bitmap flipBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes a picker-sized copy of a frame PNG into thumbDir under the same name. A frame that
     * cannot be read or written gets no thumbnail.
     */
    public static void saveBitmapAsThumbnail(Context context, String srcPng, String thumbDir) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.picker_item_size);
        try {
            // The thumbnail is as wide as the picker item size in pixels and keeps the aspect
            // ratio. The finally block closes the file and recycles the thumbnail even if
            // compressing throws.
            Bitmap thumb = new BitmapScaler(srcPng, size).getScaled();
            FileOutputStream out = new FileOutputStream(new File(thumbDir, new File(srcPng).getName()));
            try {
                thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
                thumb.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
