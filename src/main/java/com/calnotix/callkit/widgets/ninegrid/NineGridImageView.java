/*
 * Lays out up to maxSize image views in a grid of equal square cells, or in one cell sized to the
 * image when there is a single picture. setImagesData syncs the child views with the moment's
 * images and binds each one through the adapter. onMeasure picks the columns and cell size from
 * the count and style, and onLayout places children row by row from those same fields, so it
 * relies on onMeasure having run first. Taps go back to the adapter with the image index, the
 * moment and the list position.
 */
package com.calnotix.callkit.widgets.ninegrid;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.calnotix.callkit.R;
import com.calnotix.callkit.bean.ImageInfo;
import com.calnotix.callkit.bean.user.MomentInfo;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 九宫格图片：最多 maxSize 张，多张时排成方格，单张时按单图尺寸显示。
 */
public class NineGridImageView extends ViewGroup {
    private static final int STYLE_FILL = 1;

    /**
     * The 4 dp gap between cells, converted to pixels once.
     */
    private final int gap;
    private int maxSize = 9;
    private int showStyle;
    private int singleImgWidth;
    private int singleImgHeight;
    private boolean squareSingleImg;
    private NineGridAdapter<ImageInfo> adapter;
    private int position;
    private MomentInfo moment;
    private List<ImageInfo> images = new ArrayList<>();
    /**
     * columns, cellWidth and cellHeight are written by onMeasure and read by onLayout.
     */
    private int columns = 1;
    private int cellWidth;
    private int cellHeight;

    public NineGridImageView(Context context) {
        this(context, null);
    }

    public NineGridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * 0: always three columns; 1: fill the width (one or two images share a row, four make 2x2).
     */
    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    public void setSingleImgWidth(int width) {
        this.singleImgWidth = width;
    }

    public void setSingleImgHeight(int height) {
        this.singleImgHeight = height;
    }

    /**
     * Whether a single image is shown square rather than in its own proportions.
     */
    public void setSquareSingleImg(boolean square) {
        this.squareSingleImg = square;
    }

    /**
     * position is the list row, handed back in onItemClick.
     */
    public void setAdapter(NineGridAdapter<ImageInfo> adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    /**
     * Shows moment.images.big (up to maxSize), reusing the image views already made.
     */
    public void setImagesData(MomentInfo moment) {
        this.moment = moment;
        images = new ArrayList<>();
        if (moment != null && moment.images != null && moment.images.big != null) {
            // A moment with more images than maxSize shows only the first ones: 12 images with
            // maxSize 9 show 9.
            images.addAll(moment.images.big.subList(0, Math.min(maxSize, moment.images.big.size())));
        }
        // Views are added and removed only at the end, so child i keeps the index it was created
        // with, and its click listener reports the right image.
        while (getChildCount() > images.size()) {
            removeViewAt(getChildCount() - 1);
        }
        while (getChildCount() < images.size()) {
            addView(createImageView(getChildCount()));
        }
        for (int i = 0; i < images.size(); i++) {
            ImageInfo image = images.get(i);
            // The adapter must be set before this call, or the images are not loaded.
            if (adapter != null) {
                // The test ignores case and matches anywhere in the URL, so "a.GIF?w=1" counts as
                // a gif.
                boolean gif = image.image_url != null && image.image_url.toLowerCase(Locale.ROOT).contains(".gif");
                adapter.bindImage(getContext(), (SimpleDraweeView) getChildAt(i), image, gif);
            }
        }
        requestLayout();
    }

    private View createImageView(final int index) {
        SimpleDraweeView view = new SimpleDraweeView(getContext());
        view.getHierarchy().setPlaceholderImage(new ColorDrawable(getResources().getColor(R.color.callkit_placeholder)));
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.onItemClick(getContext(), index, moment, position);
                }
            }
        });
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int count = images.size();
        // With no images the height stays 0, so only the padding is measured.
        int height = 0;
        if (count == 1) {
            columns = 1;
            measureSingle(width, images.get(0));
            height = cellHeight;
        } else if (count > 1) {
            // STYLE_FILL: two images take two columns, four take 2x2, and three or more than four
            // take three; style 0 always uses three.
            columns = showStyle == STYLE_FILL ? (count < 3 ? count : count == 4 ? 2 : 3) : 3;
            int rows = (count + columns - 1) / columns;
            // Example: 330 px with a 12 px gap (4 dp at density 3) and three columns gives (330 -
            // 24) / 3 = 102 px cells. Five images make two rows, 2 * 102 + 12 = 216 px high.
            cellWidth = cellHeight = (width - gap * (columns - 1)) / columns;
            height = rows * cellHeight + (rows - 1) * gap;
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height + getPaddingTop() + getPaddingBottom());
    }

    /**
     * Square at the single-image width, or the image's proportions within the single-image box
     * (two thirds of the width when not set), never thinner than a third of the box.
     */
    private void measureSingle(int width, ImageInfo image) {
        // Example with width 900 and no sizes set: the box is 600 by 600. A 1200x400 image is
        // wider than the box, so it gets 600 by max(200, 200) = 200. A 100x1000 image gets height
        // 600 and width max(200, 60) = 200.
        int maxWidth = Math.min(singleImgWidth > 0 ? singleImgWidth : width * 2 / 3, width);
        int maxHeight = singleImgHeight > 0 ? singleImgHeight : maxWidth;
        if (squareSingleImg || image.width <= 0 || image.height <= 0) {
            cellWidth = cellHeight = maxWidth;
        } else if ((float) image.width / image.height > (float) maxWidth / maxHeight) {
            cellWidth = maxWidth;
            cellHeight = Math.max(maxHeight / 3, maxWidth * image.height / image.width);
        } else {
            cellHeight = maxHeight;
            cellWidth = Math.max(maxWidth / 3, maxHeight * image.width / image.height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Placement is row-major: with three columns, child 4 sits in column 1 of row 1.
            int left = getPaddingLeft() + (i % columns) * (cellWidth + gap);
            int top = getPaddingTop() + (i / columns) * (cellHeight + gap);
            getChildAt(i).layout(left, top, left + cellWidth, top + cellHeight);
        }
    }
}
