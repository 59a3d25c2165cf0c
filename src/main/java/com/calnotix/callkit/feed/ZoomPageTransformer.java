/*
 * Scales ViewPager pages down as they move away from the centre and shifts their photo view
 * against the page offset.
 */
package com.calnotix.callkit.feed;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.calnotix.callkit.R;

public class ZoomPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        float scale;

        // Pages at or beyond one page away keep whatever scale they last had. At position 0.5 the
        // scale is about 0.985, and a 1000 px photo view shifts by -200.
        if (position > -1f && position < 1f) {
            if (position < 0) {
                scale = position * 0.029999971f + 1;
            } else {
                scale = -position * 0.029999971f + 1;
            }
            view.setScaleX(scale);
            view.setScaleY(scale);
            View photoView = view.findViewById(R.id.photo_view);
            if (photoView != null) {
                photoView.setTranslationX(-(photoView.getWidth() * position * 0.4f));
            }
        }
    }
}
