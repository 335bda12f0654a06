package com.vellelia.hcamera.utils;

/**
 * Constants shared by the classes that implement this interface.
 */
public interface ApplicationConfigs {

    /** Gallery apps to preset, parallel to galleryClassName. */
    String[] galleryPackage = { "com.android.gallery3d", "com.google.android.apps.photos" };

    /** The launch activities of the galleryPackage entries, index for index. */
    String[] galleryClassName = { "com.android.gallery3d.app.GalleryActivity",
            "com.google.android.apps.photos.home.HomeActivity" };
}
