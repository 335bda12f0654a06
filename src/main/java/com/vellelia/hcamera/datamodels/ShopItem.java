/*
 * Describes one shop pack from the server: its type, price, download and image URLs, and lock
 * state. Only the downloaded flag can change after construction.
 */
package com.vellelia.hcamera.datamodels;

/**
 * A sticker or frame pack offered by the shop.
 */
public class ShopItem {

    private String title;
    private String type;
    /**
     * The price is kept as text, with no currency or number parsing here.
     */
    private String price;
    private String fileUrl;
    private String coverUrl;
    private String previewUrl;
    private boolean locked;
    private String lockMessage;
    /**
     * Not a constructor argument, so every item starts as not downloaded until setDownloaded(true)
     * is called.
     */
    private boolean downloaded;

    /**
     * @param type "S" = sticker pack; anything else, e.g. "F", = frame pack
     */
    public ShopItem(String title, String type, String price, String fileUrl, String coverUrl,
            String previewUrl, boolean locked, String lockMessage) {
        this.title = title;
        this.type = type;
        this.price = price;
        this.fileUrl = fileUrl;
        this.coverUrl = coverUrl;
        this.previewUrl = previewUrl;
        // locked and lockMessage are stored independently, and nothing ties one to the other.
        this.locked = locked;
        this.lockMessage = lockMessage;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    /** URL of the pack's zip. */
    public String getFileUrl() {
        return fileUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getLockMessage() {
        return lockMessage;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
