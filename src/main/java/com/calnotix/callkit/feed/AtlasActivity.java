/*
 * A full-screen viewer over the "big" images of the "image_list" extra. A PhotoPagerAdapter binds
 * each page by loading its image_url, ZoomPageTransformer animates swipes, and a page listener
 * keeps the "n/total" indicator current. Missing or empty images close the screen at once.
 */
package com.calnotix.callkit.feed;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.base.BaseActivity;
import com.calnotix.callkit.bean.ImageBean;
import com.calnotix.callkit.bean.ImageInfo;
import com.calnotix.callkit.util.ImageUtil;
import com.calnotix.callkit.widgets.PhotoView;

import java.util.Locale;

/**
 * Shows the "image_list" photos full screen from the "index" one, swiping through them; a tap
 * closes the viewer.
 */
public class AtlasActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callkit_activity_atlas);
        ImageBean images = (ImageBean) getIntent().getSerializableExtra("image_list");
        if (images == null || images.big == null || images.big.isEmpty()) {
            finish();
            return;
        }
        final int count = images.big.size();
        final TextView indicator = findViewById(R.id.indicator);
        ViewPager pager = findViewById(R.id.pager);
        PhotoPagerAdapter<ImageInfo> adapter = new PhotoPagerAdapter<ImageInfo>(getLayoutInflater(), images.big) {
            @Override
            protected void bindPhoto(PhotoView view, ImageInfo item, int position) {
                ImageUtil.loadImage(view, item.image_url);
            }
        };
        adapter.setOnPhotoClickListener(new PhotoPagerAdapter.OnPhotoClickListener() {
            @Override
            public void onPhotoClick(View sharedElement) {
                finish();
            }
        });
        pager.setPageTransformer(false, new ZoomPageTransformer());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position is zero-based, so the first of 3 pages reads "1/3"; Locale.ROOT keeps
                // the digits ASCII in any device language.
                indicator.setText(String.format(Locale.ROOT, "%d/%d", position + 1, count));
            }
        });
        pager.setAdapter(adapter);
        // Clamped into range: with 3 photos, an index of 5 becomes 2 and -1 becomes 0.
        int index = Math.max(0, Math.min(getIntent().getIntExtra("index", 0), count - 1));
        pager.setCurrentItem(index);
        // Set by hand because staying on the initial item 0 fires no onPageSelected, which would
        // leave the indicator unset.
        indicator.setText(String.format(Locale.ROOT, "%d/%d", index + 1, count));
    }
}
