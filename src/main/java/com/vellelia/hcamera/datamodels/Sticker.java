/*
 * Describes a sticker in two parts. The image, set and name are fixed at construction. The
 * placement on the editing surface (id, centre, size, scale, rotation, focus and hit rectangle)
 * can be changed freely through setters.
 */
package com.vellelia.hcamera.datamodels;

import android.graphics.Rect;

/**
 * A sticker image and, once placed on the editing surface, its placement.
 */
public class Sticker {

    private String imagePath;
    private String setName;
    private String name;

    private int id;
    private float x;
    private float y;
    private int width;
    private int height;
    /**
     * Starts at 1, so a new sticker is unscaled.
     */
    private float scale = 1f;
    private float rotation;
    private boolean focused;
    /**
     * Null until setRect is called, so hit tests on a sticker that was never placed must check for
     * null.
     */
    private Rect rect;

    public Sticker(String imagePath, String setName, String name) {
        this.imagePath = imagePath;
        this.setName = setName;
        this.name = name;
    }

    /** A new, unplaced sticker of the same image. */
    public Sticker(Sticker template) {
        // Copies only the image, set and name. The placement starts fresh: id 0, centre (0, 0),
        // size 0 x 0, scale 1, rotation 0, not focused and no rectangle.
        this(template.imagePath, template.setName, template.name);
    }

    /**
     * The id is stored as given; uniqueness is not checked here.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getSetName() {
        return setName;
    }

    public String getName() {
        return name;
    }

    /** Centre in surface pixels. */
    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Degrees. */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /** The hit-test rectangle. */
    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }
}
