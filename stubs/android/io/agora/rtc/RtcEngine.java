/*
 * Stand-in for Agora RTC's RtcEngine (not served for this build): no media. It joins and leaves
 * channels through the relay of the server stand-in (see io.agora.RelayClient) and reports, on its
 * own thread, the other members' joins (onUserJoined, then onFirstRemoteVideoDecoded when they
 * publish video), video mutes and leaving (onUserOffline). One engine at a time: create() destroys
 * the previous one. Methods return 0, or a negative code; onError(ERR_RELAY) when the relay can't be
 * reached (join failed or connection lost).
 */
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import com.google.gson.JsonObject;

import io.agora.RelayClient;
import io.agora.rtc.video.VideoCanvas;

import java.io.IOException;

public class RtcEngine {
    static final int ERR_INVALID_ARGUMENT = -2;
    static final int ERR_REFUSED = -5;
    static final int ERR_RELAY = 1;

    private static RtcEngine current;

    private final IRtcEngineEventHandler handler;
    private final RelayClient.Worker worker = new RelayClient.Worker("agora-rtc");
    private boolean videoEnabled;
    private volatile boolean videoMuted;
    private volatile boolean inChannel;
    private String session;
    private long joinedAt;

    private final RelayClient.Sink sink = new RelayClient.Sink() {
        @Override
        public void onEvent(String from, JsonObject event, int left) {
            if (!from.equals(session)) return;
            int uid = RelayClient.num(event, "uid");
            switch (RelayClient.str(event, "type")) {
                case "onUserJoined":
                    handler.onUserJoined(uid, elapsed());
                    break;
                case "onFirstRemoteVideoDecoded":
                    handler.onFirstRemoteVideoDecoded(uid, RelayClient.num(event, "width"),
                            RelayClient.num(event, "height"), elapsed());
                    break;
                case "onUserMuteVideo":
                    handler.onUserMuteVideo(uid, event.get("muted").getAsBoolean());
                    break;
                case "onUserOffline":
                    handler.onUserOffline(uid, RelayClient.num(event, "reason"));
                    break;
            }
        }

        @Override
        public void onClosed(String from, boolean lost) {
            if (from.equals(session)) {
                session = null;
                inChannel = false;
                if (lost) handler.onError(ERR_RELAY);
            }
        }
    };

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
        worker.start();
    }

    /**
     * In this stub, context and appId are ignored, while Agora uses appId to identify the project.
     */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        destroy();
        current = new RtcEngine(handler);
        return current;
    }

    public static synchronized void destroy() {
        if (current != null) {
            current.leaveChannel();
            current = null;
        }
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public synchronized int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    /** No media: the canvas's view stays as it is. */
    public int setupLocalVideo(VideoCanvas canvas) {
        return canvas == null || canvas.view == null ? ERR_INVALID_ARGUMENT : 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        // Nothing is drawn here, unlike Agora, which renders the remote uid's video into
        // canvas.view.
        return canvas == null ? ERR_INVALID_ARGUMENT : 0;
    }

    public synchronized int startPreview() {
        // This only checks that enableVideo was called; no local camera preview starts, unlike
        // Agora.
        return videoEnabled ? 0 : ERR_REFUSED;
    }

    /**
     * token and optionalInfo are ignored here, while Agora checks the token when it joins.
     */
    public synchronized int joinChannel(String token, final String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) return ERR_INVALID_ARGUMENT;
        if (inChannel) return ERR_REFUSED;
        inChannel = true;
        joinedAt = System.currentTimeMillis();
        final JsonObject body = new JsonObject();
        body.addProperty("channel", channelName);
        body.addProperty("uid", optionalUid);
        body.addProperty("video", videoEnabled && !videoMuted);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject reply;
                try {
                    reply = RelayClient.post("relay/rtc/join", body);
                } catch (IOException e) {
                    inChannel = false;
                    handler.onError(ERR_RELAY);
                    return;
                }
                session = RelayClient.str(reply, "session");
                RelayClient.listen(session, worker, sink);
                handler.onJoinChannelSuccess(channelName, RelayClient.num(reply, "uid"), elapsed());
            }
        });
        return 0;
    }

    public synchronized int leaveChannel() {
        if (!inChannel) return 0;
        inChannel = false;
        send("leave", false);
        return 0;
    }

    /** No media, and the handler has no event for it: nothing to tell. */
    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        if (videoMuted != muted) {
            videoMuted = muted;
            send("muteVideo", muted);
        }
        return 0;
    }

    public synchronized int switchCamera() {
        // No camera is switched here; Agora toggles between the front and rear cameras.
        return videoEnabled ? 0 : ERR_REFUSED;
    }

    private void send(final String op, final boolean muted) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (session == null) return;
                JsonObject body = new JsonObject();
                body.addProperty("session", session);
                body.addProperty("op", op);
                body.addProperty("muted", muted);
                try {
                    RelayClient.post("relay/send", body);
                } catch (IOException ignored) {
                }
                if ("leave".equals(op)) session = null;
            }
        });
    }

    private int elapsed() {
        return (int) (System.currentTimeMillis() - joinedAt);
    }
}
