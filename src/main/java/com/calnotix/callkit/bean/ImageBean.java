/*
 * Serializable wrapper around a list whose ImageInfo items are Serializable too, so it can go in
 * an extra.
 */
package com.calnotix.callkit.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The images of a moment, passed to the image viewer as the "image_list" extra.
 */
public class ImageBean implements Serializable {
    public ArrayList<ImageInfo> big;
}
