/*
 * One image's pixel width, height and URL. It is Serializable so it can travel inside ImageBean,
 * with an empty constructor and one that sets all three fields.
 */
package com.calnotix.callkit.bean;

import java.io.Serializable;

public class ImageInfo implements Serializable {
    public int width;
    public int height;
    public String image_url;

    public ImageInfo() {
    }

    public ImageInfo(int width, int height, String image_url) {
        this.width = width;
        this.height = height;
        this.image_url = image_url;
    }
}
