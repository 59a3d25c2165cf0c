package com.calnotix.callkit.widgets.ninegrid;

import android.content.Context;

import com.calnotix.callkit.bean.user.MomentInfo;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Loads the images of a NineGridImageView and handles taps on them.
 */
public abstract class NineGridAdapter<T> {

    /**
     * index is the tapped image, position the list row given to NineGridImageView.setAdapter.
     */
    protected abstract void onItemClick(Context context, int index, MomentInfo item, int position);

    /**
     * gif is true when the image URL names a .gif file.
     */
    protected abstract void bindImage(Context context, SimpleDraweeView imageView, T item, boolean gif);
}
