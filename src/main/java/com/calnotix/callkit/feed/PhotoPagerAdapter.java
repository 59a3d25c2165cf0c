/*
 * Backs a ViewPager with one inflated image page per list item, leaving subclasses to load each
 * item into the page's PhotoView through bindPhoto. instantiateItem inflates and binds a page,
 * adds it to the container and returns the page itself as the key. isViewFromObject therefore
 * compares by identity, and destroyItem removes that same view. Photo clicks go to the one
 * listener, if set.
 */
package com.calnotix.callkit.feed;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnotix.callkit.R;
import com.calnotix.callkit.widgets.PhotoView;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片Pager适配器
 */
public abstract class PhotoPagerAdapter<T> extends PagerAdapter {
    private final List<T> items;
    private final LayoutInflater inflater;
    private OnPhotoClickListener listener;

    protected PhotoPagerAdapter(LayoutInflater inflater, List<T> items) {
        // A null list becomes an empty list, so getCount returns 0; a non-null list is kept as
        // given, not copied.
        this.items = items == null ? new ArrayList<T>() : items;
        this.inflater = inflater;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = inflater.inflate(R.layout.callkit_page_image_show, null);
        PhotoView photoView = page.findViewById(R.id.photo_view);
        bindPhoto(photoView, items.get(position), position);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after a page was built still
                // receives that page's clicks.
                if (listener != null) {
                    listener.onPhotoClick(v);
                }
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    protected abstract void bindPhoto(PhotoView view, T item, int position);

    public void setOnPhotoClickListener(OnPhotoClickListener listener) {
        this.listener = listener;
    }

    public static interface OnPhotoClickListener {
        void onPhotoClick(View sharedElement);
    }
}
