package com.tapsdk.tapad.model.entities;

import org.json.JSONObject;

/**
 * One image of a feed ad, read from image_url, width and height; missing keys give "" and 0.
 */
public class ImageInfo {

    public final String imageUrl;
    public final int width;
    public final int height;

    public ImageInfo(JSONObject json) {
        imageUrl = json.optString("image_url", "");
        width = json.optInt("width", 0);
        height = json.optInt("height", 0);
    }
}
