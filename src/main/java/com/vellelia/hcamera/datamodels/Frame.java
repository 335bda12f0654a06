/*
 * Immutable description of one frame overlay: where its full image and thumbnail are, which set it
 * belongs to, and its ratio type.
 */
package com.vellelia.hcamera.datamodels;

/**
 * A frame overlay: the full image, its picker thumbnail and its ratio type.
 */
public class Frame {

    private String imagePath;
    private String thumbPath;
    private int type;
    private String setName;
    private String name;

    /**
     * @param type 3 = 1:1, 4 = 4:3
     */
    public Frame(String imagePath, String thumbPath, int type, String setName, String name) {
        // type is stored as given; values other than 3 and 4 are not rejected here.
        this.imagePath = imagePath;
        this.thumbPath = thumbPath;
        this.type = type;
        this.setName = setName;
        this.name = name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public int getType() {
        return type;
    }

    public String getSetName() {
        return setName;
    }

    public String getName() {
        return name;
    }
}
