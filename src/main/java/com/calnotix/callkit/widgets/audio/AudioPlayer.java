/*
 * Plays one voice clip at a time from a URL with MediaPlayer and animates the view that started
 * it. playingUrl marks the current clip, so play acts as a toggle. release is the single exit
 * whether playback completes, fails or is stopped: it frees the player, clears the URL and stops
 * the animation. Errors reach the listener through fail.
 */
package com.calnotix.callkit.widgets.audio;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.IOException;

/**
 * 播放语音动态。play 同一条时停止，换一条时切换；播放期间 animView 做动画。
 */
public class AudioPlayer {
    private MediaPlayer player;
    private String playingUrl;
    private View animView;
    private AudioPlayerListener listener;

    public void setListener(AudioPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * True from play until the clip ends, fails or is stopped (preparing counts).
     */
    public boolean isPlaying() {
        return playingUrl != null;
    }

    /**
     * A url already playing is stopped; otherwise the current clip stops and this one starts.
     */
    public void play(String url, View animView) {
        // Compared before release, because release clears playingUrl.
        boolean same = url.equals(playingUrl);
        release();
        if (same) {
            return;
        }
        playingUrl = url;
        this.animView = animView;
        if (animView != null) {
            // Starts at once, so the view shows activity while the clip is still preparing.
            startAnim(animView);
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                release();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(new IOException("MediaPlayer error " + what + "/" + extra));
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });
        try {
            player.setDataSource(url);
            // Prepares asynchronously; onPrepared then starts playback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // setDataSource can also throw runtime exceptions, for example on an illegal argument
            // or state. All of them are wrapped so the listener sees a single type.
            fail(e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }

    private void fail(IOException e) {
        // Released first, so isPlaying is already false when the listener runs.
        release();
        if (listener != null) {
            listener.onError(e);
        }
    }

    /**
     * Stops the clip, if any, and frees the player.
     */
    public void release() {
        // Every step checks or clears its field, so a second call, or a call with nothing playing,
        // does nothing more.
        if (player != null) {
            player.release();
            player = null;
        }
        playingUrl = null;
        if (animView != null) {
            stopAnim(animView);
            animView = null;
        }
    }

    /**
     * Runs the view's AnimationDrawable if it has one, or else pulses its alpha.
     */
    private static void startAnim(View view) {
        Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        } else {
            AlphaAnimation pulse = new AlphaAnimation(1f, 0.2f);
            pulse.setDuration(500);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(Animation.INFINITE);
            view.startAnimation(pulse);
        }
    }

    /**
     * Mirrors startAnim: the animation drawable stops and returns to its first frame, or the alpha
     * pulse is cleared.
     */
    private static void stopAnim(View view) {
        Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
            ((AnimationDrawable) drawable).selectDrawable(0);
        } else {
            view.clearAnimation();
        }
    }

    public interface AudioPlayerListener {
        void onError(IOException e);
    }
}
