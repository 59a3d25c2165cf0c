/*
 * Turns stored image keys into loadable URLs and loads them into Fresco drawee views. Every method
 * resolves its argument through getFullUrl first; resized then adds a width parameter to web URLs,
 * and the load methods replace the view's controller. loadBlurredImage attaches a postprocessor
 * whose boxBlur runs blurLine over rows and then over columns.
 */
package com.calnotix.callkit.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.calnotix.callkit.http.HttpManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * Images are stored under keys such as "image/201912/05/<hash>.jpg" relative to the image host;
 * full URLs and local "file://" paths are used as they are.
 */
public class ImageUtil {
    public static String baseUrl = HttpManager.host("https://img.callkit.example") + "/";

    /**
     * Empty text and anything containing "://" (http, https, file) come back unchanged. Only one
     * leading slash is dropped, so "/image/a.jpg" becomes baseUrl + "image/a.jpg".
     */
    public static String getFullUrl(String url) {
        if (TextUtils.isEmpty(url) || url.contains("://")) {
            return url;
        }
        return baseUrl + (url.startsWith("/") ? url.substring(1) : url);
    }

    /**
     * The image sized for a page (720 px wide).
     */
    public static String getDisplayUrl(String url) {
        return resized(url, 720);
    }

    /**
     * The small version of an image, for avatars in lists and calls.
     */
    public static String appendThumbnailSuffix(String url) {
        return resized(url, 200);
    }

    /**
     * startsWith("http") also matches https and leaves local files unresized. The parameter joins
     * with "&" when the URL already has a query, and with "?" otherwise.
     */
    private static String resized(String url, int width) {
        String full = getFullUrl(url);
        return TextUtils.isEmpty(full) || !full.startsWith("http") ? full
                : full + (full.contains("?") ? "&" : "?") + "x-oss-process=image/resize,w_" + width;
    }

    public static ImageRequest buildImageRequest(String url) {
        return ImageRequest.fromUri(getFullUrl(url));
    }

    public static void loadImage(DraweeView view, String url) {
        String full = getFullUrl(url);
        // An empty URL gives a null Uri, which clears the view; passing the old controller lets
        // Fresco reuse it.
        view.setController(Fresco.newDraweeControllerBuilder()
                .setUri(TextUtils.isEmpty(full) ? null : Uri.parse(full))
                .setOldController(view.getController())
                .build());
    }

    public static void loadImageWithListener(SimpleDraweeView view, String url, BaseControllerListener listener) {
        view.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(buildImageRequest(url))
                .setControllerListener(listener)
                .setOldController(view.getController())
                .build());
    }

    public static void loadBlurredImage(SimpleDraweeView view, String url, final int radius) {
        String full = getFullUrl(url);
        if (TextUtils.isEmpty(full)) {
            loadImage(view, null);
            return;
        }
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(full))
                .setPostprocessor(new BasePostprocessor() {
                    @Override
                    public void process(Bitmap bitmap) {
                        boxBlur(bitmap, radius);
                    }
                }).build();
        view.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(view.getController())
                .build());
    }

    /**
     * Two passes of a horizontal and a vertical box blur over the bitmap's pixels, in place.
     */
    private static void boxBlur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] out = new int[pixels.length];
        for (int pass = 0; pass < 2; pass++) {
            // Rows go from pixels into out, then columns go from out back into pixels, so each
            // pass ends in pixels, the array setPixels writes back. in and out must differ so that
            // every average reads unblurred values.
            blurLine(pixels, out, w, h, 1, w, radius);
            blurLine(out, pixels, h, w, w, 1, radius);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static void blurLine(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is cut at the line ends: with radius 2, i = 0 averages k = 0..2 with
                // n = 3, while a middle pixel averages five values.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++, n++) {
                    int p = in[base + k * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                // Integer division truncates each channel average before it is packed back as
                // ARGB.
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
