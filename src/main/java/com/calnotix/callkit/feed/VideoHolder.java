/*
 * Plays a video inside a list row through one MediaPlayer shared by every holder. Each holder
 * keeps its own views, surface and url. play either loads its url into the shared player, which
 * takes ownership of the holder's views, or restarts the video it already owns. Surface callbacks
 * pass the display to the player only while this holder owns it. The player starts only once it is
 * prepared, has a display and is not already playing. Completion, an error, a failed load or a
 * changed url release the player, which hides the owner's views and drops ownership.
 */
package com.calnotix.callkit.feed;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnotix.callkit.util.TimeUtils;

import java.io.IOException;

public class VideoHolder implements SurfaceHolder.Callback {
    // One player is shared by all holders; only the holder owning its views controls it
    private static final VideoPlayer sharedPlayer = new VideoPlayer();
    private final VideoViews views;
    private SurfaceHolder surfaceHolder;
    private String videoUrl;

    public VideoHolder(SurfaceView videoView, TextView progressView, View controlFrame) {
        views = new VideoViews(videoView, progressView, controlFrame);
        videoView.getHolder().addCallback(this);
    }

    public static void stopPlayback() {
        sharedPlayer.pause();
    }

    public void play() {
        // A new load is needed when another holder owns the player, the url changed, or the player
        // was released. Otherwise the same video seeks to 0 and starts again. videoUrl must be set
        // first, since it is dereferenced here.
        if (sharedPlayer.views != views || !videoUrl.equals(sharedPlayer.url) || sharedPlayer.mediaPlayer == null) {
            sharedPlayer.load(views, videoUrl);
            // Set after load so the player starts on this holder's surface once prepared. It may
            // still be null, in which case surfaceCreated supplies it later.
            sharedPlayer.display = surfaceHolder;
            views.showVideo();
        } else {
            sharedPlayer.restart();
        }
    }

    public void setVideoUrl(String videoUrl) {
        if (sharedPlayer.views == views) {
            // A holder switched to another url, or to null, releases the player it owns. The same
            // url keeps the video.
            if (videoUrl == null || !videoUrl.equals(this.videoUrl)) {
                sharedPlayer.release();
            }
        }
        this.videoUrl = videoUrl;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface is stored for a later play, and passed on at once only if this holder owns
        // the player, which may start a prepared video.
        if (sharedPlayer.views == views) {
            sharedPlayer.setDisplay(holder);
        }
        surfaceHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        // Losing the surface pauses playback that this holder owns.
        if (sharedPlayer.views == views) {
            sharedPlayer.setDisplay(null);
        }
    }

    public static class VideoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {
        MediaPlayer mediaPlayer;
        /**
         * The surface to draw on. startIfReady waits until it is non-null.
         */
        SurfaceHolder display;
        /**
         * True from onPrepared until release or the next load.
         */
        boolean prepared;
        /**
         * The views of the owning holder, compared by reference to decide ownership. Null once
         * released.
         */
        VideoViews views;
        String url;
        Handler handler = new Handler();
        // Updates the progress text on each whole second of playback
        Runnable progressTicker = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer == null || views == null) {
                    return;
                }
                int currentMs = mediaPlayer.getCurrentPosition();
                // The next run is timed to the next whole second. For example, at 2350 ms it runs
                // again after 650 ms.
                handler.postDelayed(this, 1000 - (currentMs % 1000));
                int durationMs = mediaPlayer.getDuration();
                views.setProgressText(currentMs, durationMs);
            }
        };

        void restart() {
            // Does nothing before preparation or after release.
            if (mediaPlayer == null || !prepared) {
                return;
            }
            mediaPlayer.seekTo(0);
            startIfReady();
        }

        void setDisplay(SurfaceHolder surfaceHolder) {
            display = surfaceHolder;
            if (surfaceHolder == null) {
                pause();
            } else {
                startIfReady();
            }
        }

        void load(VideoViews views, String videoUrl) {
            // Any earlier video is released first, which hides the previous owner's views.
            release();
            this.views = views;
            url = videoUrl;
            prepared = false;
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(videoUrl);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                // Preparation is asynchronous. onPrepared marks the player ready and starts it if
                // a display is set.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // On failure the player is released as on a playback error, so the next play
                // loads again.
                e.printStackTrace();
                release();
            }
        }

        void startIfReady() {
            if (mediaPlayer != null && prepared && display != null && !mediaPlayer.isPlaying()) {
                // The display is set again on every start because pause detaches it.
                mediaPlayer.setDisplay(display);
                mediaPlayer.start();
                handler.postDelayed(progressTicker, 1000);
            }
        }

        void pause() {
            if (mediaPlayer != null && prepared) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    // Pausing detaches the surface and stops the ticker. Nothing happens if the
                    // player is not playing.
                    mediaPlayer.setDisplay(null);
                    handler.removeCallbacks(progressTicker);
                }
            }
        }

        void release() {
            if (mediaPlayer != null) {
                // The field is cleared first, so the ticker and later calls see no player while
                // the old one is reset and released on a separate thread.
                final MediaPlayer player = mediaPlayer;
                mediaPlayer = null;
                prepared = false;
                // Reset and release off the calling thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        player.reset();
                        player.release();
                    }
                }).start();
                handler.removeCallbacks(progressTicker);
            }
            if (views != null) {
                views.hideVideo();
                views = null;
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            release();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            release();
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            if (views != null) {
                // Shows the duration at zero progress and hides the control frame.
                views.showDuration(mp.getDuration());
            }
            startIfReady();
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if (views != null) {
                views.resizeVideo(width, height);
            }
        }
    }

    public static class VideoViews {
        final SurfaceView videoView;
        final TextView progressView;
        final View controlFrame;

        public VideoViews(SurfaceView videoView, TextView progressView, View controlFrame) {
            this.videoView = videoView;
            this.progressView = progressView;
            this.controlFrame = controlFrame;
        }

        void showVideo() {
            ((View) videoView.getParent()).setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            controlFrame.setVisibility(View.VISIBLE);
        }

        void showDuration(int duration) {
            controlFrame.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            setProgressText(0, duration);
        }

        void setProgressText(int current, int duration) {
            progressView.setText(TimeUtils.formatDuration(current) + " / " + TimeUtils.formatDuration(duration));
        }

        void hideVideo() {
            ((View) videoView.getParent()).setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        }

        // Fits the video into the parent keeping its aspect ratio, centered horizontally
        void resizeVideo(int width, int height) {
            ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();
            View parent = ((View) videoView.getParent());
            int maxWidth = parent.getWidth();
            int maxHeight = parent.getHeight();
            // The height-to-width ratio gives the height at full parent width, and the size falls
            // back to full parent height when that is too tall. For example, a 1000x500 video in a
            // 1080x1200 parent gives 1080x540 with margin 0. An 800x1000 video gives height 1350,
            // which is over 1200, so the result is 960x1200 with a left margin of 60.
            float ratio = (float) height / width;
            int videoHeight = (int) (maxWidth * ratio);
            lps.height = videoHeight;
            lps.width = maxWidth;
            if (videoHeight > maxHeight) {
                lps.height = maxHeight;
                lps.width = (int) (maxHeight / ratio);
            }
            lps.leftMargin = (maxWidth - lps.width) / 2;
            videoView.setLayoutParams(lps);
        }
    }
}
