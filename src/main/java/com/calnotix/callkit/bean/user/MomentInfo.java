/*
 * Holds one feed post as DataService's moment lists return it, paged by target_time; the nested
 * Audio and Video payloads are each null when absent.
 */
package com.calnotix.callkit.bean.user;

import com.calnotix.callkit.bean.ImageBean;

import java.util.List;

/**
 * A post in the feed: text with photos and an optional voice clip, or a video.
 */
public class MomentInfo {
    public UserInfo user;
    public String content;
    public ImageBean images;
    public Audio audio;
    public Video video;
    /**
     * Milliseconds.
     */
    public long create_time;
    /**
     * The paging cursor.
     */
    public long target_time;
    /**
     * 2 = hidden.
     */
    public int status;
    /**
     * Recommended users; only the first moment of a refresh carries them.
     */
    public List<UserInfo> userList;

    /**
     * 0: photos and voice, 1: video.
     */
    public int getItemType() {
        // Only the video decides: a moment with a video and images is still 1, and a null video
        // gives 0.
        return video != null ? 1 : 0;
    }

    public static class Audio {
        public String audio_url;
        /**
         * Milliseconds.
         */
        public long duration;
    }

    public static class Video {
        public String cover;
        public String video_url;
    }
}
