/* Part of the server stand-in (see StubServer): the app's own servers can't be had here. */
package com.calnotix.stubserver;

import com.google.gson.JsonObject;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import javax.imageio.ImageIO;

/**
 * Moments, evaluations, reports and earnings of the 福利社 feed. A moment holds text with photos and
 * a voice clip, or a video; the server makes those files (PNG, WAV, H.264 MP4) and serves them under
 * feed/. Lists are newest first and paged by target_time: -1 from the newest, UP older than the
 * cursor, DOWN newer.
 */
public class Feed {
    public static final int ALREADY_REPORTED = 80001;

    public static class Moment {
        public String user_id;
        public String content;
        public Map<String, Object> images;
        public Map<String, Object> audio;
        public Map<String, Object> video;
        public long create_time;
        public long target_time;
        /** 2 = hidden. */
        public int status;
    }

    static class Evaluation {
        String from;
        String target;
        JsonObject item;
    }

    private static final String[][] REASONS = {{"ad", "广告骚扰"}, {"porn", "色情低俗"}, {"fraud", "诈骗"}, {"abuse", "辱骂攻击"}};

    private final StubServer server;
    private final List<Moment> moments = new ArrayList<>();
    private final List<Evaluation> evaluations = new ArrayList<>();
    private final List<Accounts.User> hosts = new ArrayList<>();
    /** "reporter|reported" → the report as sent. */
    private final Map<String, JsonObject> reports = new HashMap<>();
    /** user id → {call, gift} coins earned. */
    private final Map<String, long[]> earnings = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long clock;
    /** While set, the feed's lists answer 503, as a server that is down; for tests. */
    public volatile boolean down;

    private Feed(StubServer server) {
        this.server = server;
    }

    static Feed register(StubServer server) {
        Feed feed = new Feed(server);
        server.route("GET", "v1/moments/online", feed.up(call -> StubServer.ok(feed.online(call.query))));
        server.route("GET", "v1/moments/user", feed.up(call -> StubServer.ok(feed.userMoments(call.query))));
        server.route("GET", "v1/evaluations", feed.up(call -> StubServer.ok(feed.evaluations(call.query))));
        server.route("GET", "v1/report/info", call -> Accounts.withCaller(server.accounts, call, u -> StubServer.ok(feed.reasons())));
        server.route("POST", "v1/report", feed::report);
        server.route("GET", "v1/user/earnings", call -> Accounts.withCaller(server.accounts, call, u -> StubServer.ok(feed.earned(u))));
        server.routePrefix("feed/", feed::file);
        feed.seed();
        return feed;
    }

    private StubServer.Route up(StubServer.Route route) {
        return call -> down ? new StubServer.Raw(503, "text/plain", new byte[0]) : route.handle(call);
    }

    private void seed() {
        Accounts.User a = addHost("小桃", 2, 0, 30), b = addHost("阿杰", 1, 1, 20), c = addHost("米粒", 2, 2, 50);
        post(a, "今天天气真好，出去走走", 3, 0, false);
        post(b, "新歌试唱，听听看", 1, 6000, false);
        post(c, "周末的海边", 0, 0, true);
        post(a, "晚安", 0, 3000, false);
    }

    /** Empties the feed: moments, hosts, evaluations, reports and earnings; for tests. */
    public synchronized void clear() {
        for (Moment moment : moments) server.accounts.user(moment.user_id).moments = 0;
        moments.clear();
        hosts.clear();
        evaluations.clear();
        reports.clear();
        earnings.clear();
        down = false;
    }

    /** A registered user who takes calls, with an avatar, profile, labels and a rating. */
    public synchronized Accounts.User addHost(String nickname, int gender, int liveStatus, long fee) {
        Accounts.User user = server.accounts.addUser(null, "", nickname, gender);
        user.avatar = png(64, 64);
        user.area = "上海";
        user.remark = nickname + "的签名";
        user.star = 4.5f;
        user.live = new Accounts.Live();
        user.live.live_status = liveStatus;
        user.live.fee_standard = fee;
        user.live.durations = 3725;
        user.labels = new Accounts.Labels();
        user.labels.industry.add("设计");
        user.labels.character.addAll(Arrays.asList("开朗", "健谈"));
        hosts.add(user);
        return user;
    }

    public synchronized List<Accounts.User> hosts() {
        return new ArrayList<>(hosts);
    }

    /** A moment with this many photos and a voice clip of voiceMs (0: none), or a video. */
    public synchronized Moment post(Accounts.User user, String content, int photos, long voiceMs, boolean video) {
        Moment moment = new Moment();
        moment.user_id = user.user_id;
        moment.content = content;
        moment.create_time = moment.target_time = clock = Math.max(clock + 1, System.currentTimeMillis());
        if (video) {
            moment.video = new LinkedHashMap<>();
            moment.video.put("cover", png(320, 180));
            moment.video.put("video_url", mp4());
        } else {
            List<Map<String, Object>> big = new ArrayList<>();
            for (int i = 0; i < photos; i++) {
                Map<String, Object> image = new LinkedHashMap<>();
                image.put("width", 240);
                image.put("height", 160);
                image.put("image_url", png(240, 160));
                big.add(image);
            }
            moment.images = Collections.singletonMap("big", big);
            if (voiceMs > 0) {
                moment.audio = new LinkedHashMap<>();
                moment.audio.put("audio_url", server.url() + "/" + wav(voiceMs));
                moment.audio.put("duration", voiceMs);
            }
        }
        moments.add(0, moment);
        user.moments++;
        return moment;
    }

    /** An evaluation that from gave target after a call, stars as "4.5". */
    public synchronized void addEvaluation(Accounts.User target, Accounts.User from, String stars, String content) {
        Evaluation evaluation = new Evaluation();
        evaluation.from = from.user_id;
        evaluation.target = target.user_id;
        evaluation.item = new JsonObject();
        evaluation.item.addProperty("content", content);
        evaluation.item.addProperty("star_level", stars);
        clock = Math.max(clock + 1, System.currentTimeMillis());
        evaluation.item.addProperty("create_time", clock);
        evaluation.item.addProperty("target_time", clock);
        evaluations.add(0, evaluation);
    }

    /** Coins a user earned from a call or a gift. */
    public synchronized void addEarnings(String userId, long call, long gift) {
        long[] earned = earnings.computeIfAbsent(userId, k -> new long[2]);
        earned[0] += call;
        earned[1] += gift;
    }

    /** The report reporter made of reported, as sent; null when none. */
    public synchronized JsonObject report(String reporter, String reported) {
        return reports.get(reporter + "|" + reported);
    }

    private JsonObject view(Moment moment) {
        JsonObject item = StubServer.GSON.toJsonTree(moment).getAsJsonObject();
        item.add("user", StubServer.GSON.toJsonTree(server.accounts.view(server.accounts.user(moment.user_id))));
        return item;
    }

    /** Each user's newest moment; a refresh starts with the free hosts to recommend. */
    private synchronized List<Object> online(Map<String, String> query) {
        Map<String, Moment> newest = new LinkedHashMap<>();
        for (Moment moment : moments) newest.putIfAbsent(moment.user_id, moment);
        List<Object> page = new ArrayList<>();
        for (Moment moment : page(new ArrayList<>(newest.values()), m -> m.target_time, query)) page.add(view(moment));
        if (!page.isEmpty() && "-1".equals(query.get("target_time")) && "DOWN".equals(query.get("slip"))) {
            List<Object> users = new ArrayList<>();
            for (Accounts.User host : hosts) {
                if (host.live.live_status == 0) users.add(server.accounts.view(host));
            }
            JsonObject recommend = new JsonObject();
            recommend.add("userList", StubServer.GSON.toJsonTree(users));
            recommend.addProperty("target_time", clock);
            page.add(0, recommend);
        }
        return page;
    }

    private synchronized List<Object> userMoments(Map<String, String> query) {
        List<Moment> own = new ArrayList<>();
        for (Moment moment : moments) {
            if (moment.user_id.equals(query.get("user_id"))) own.add(moment);
        }
        List<Object> page = new ArrayList<>();
        for (Moment moment : page(own, m -> m.target_time, query)) page.add(view(moment));
        return page;
    }

    private synchronized List<Object> evaluations(Map<String, String> query) {
        List<Evaluation> own = new ArrayList<>();
        for (Evaluation evaluation : evaluations) {
            if (evaluation.target.equals(query.get("user_id"))) own.add(evaluation);
        }
        List<Object> page = new ArrayList<>();
        for (Evaluation evaluation : page(own, e -> e.item.get("target_time").getAsLong(), query)) {
            JsonObject item = evaluation.item.deepCopy();
            item.add("user_info", StubServer.GSON.toJsonTree(server.accounts.view(server.accounts.user(evaluation.from))));
            page.add(item);
        }
        return page;
    }

    private static <T> List<T> page(List<T> newestFirst, ToLongFunction<T> time, Map<String, String> query) {
        long cursor = Long.parseLong(query.getOrDefault("target_time", "-1"));
        int size = Integer.parseInt(query.getOrDefault("size", "10"));
        boolean down = "DOWN".equals(query.get("slip"));
        List<T> page = new ArrayList<>();
        for (T item : newestFirst) {
            long t = time.applyAsLong(item);
            if (cursor == -1 || (down ? t > cursor : t < cursor)) page.add(item);
        }
        // Newer than the cursor: the ones next to it.
        return down && cursor != -1 ? page.subList(Math.max(0, page.size() - size), page.size())
                : page.subList(0, Math.min(size, page.size()));
    }

    private Map<String, Object> reasons() {
        List<Map<String, String>> list = new ArrayList<>();
        for (String[] reason : REASONS) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("key", reason[0]);
            item.put("label", reason[1]);
            list.add(item);
        }
        return Collections.singletonMap("cause_list", list);
    }

    private Object report(StubServer.Call call) throws Exception {
        JsonObject body = call.json();
        return Accounts.withCaller(server.accounts, call, reporter -> {
            synchronized (this) {
                String reported = Accounts.str(body, "cause_user_id");
                String remark = Accounts.str(body, "remark");
                if (server.accounts.user(reported) == null) return StubServer.fail(40004, "用户不存在");
                if (reports.containsKey(reporter.user_id + "|" + reported)) return StubServer.fail(ALREADY_REPORTED, "你已经举报过该用户，我们会尽快处理");
                boolean known = body.has("cause") && body.get("cause").isJsonArray();
                for (int i = 0; known && i < body.getAsJsonArray("cause").size(); i++) {
                    String key = body.getAsJsonArray("cause").get(i).getAsString();
                    known = Arrays.stream(REASONS).anyMatch(r -> r[0].equals(key));
                }
                if (!known || body.getAsJsonArray("cause").size() == 0 && (remark == null || remark.isEmpty())) {
                    return StubServer.fail(80002, "请选择举报原因");
                }
                if (remark != null && remark.length() > 300) return StubServer.fail(80003, "描述不能超过300字");
                reports.put(reporter.user_id + "|" + reported, body);
                return StubServer.ok(true);
            }
        });
    }

    private synchronized Map<String, Long> earned(Accounts.User user) {
        long[] earned = earnings.getOrDefault(user.user_id, new long[2]);
        Map<String, Long> info = new LinkedHashMap<>();
        info.put("total", earned[0] + earned[1]);
        info.put("call", earned[0]);
        info.put("gift", earned[1]);
        return info;
    }

    private synchronized Object file(StubServer.Call call) {
        String name = call.path.substring(1);
        byte[] data = files.get(name);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav" : "video/mp4";
        return data == null ? new StubServer.Raw(404, "text/plain", new byte[0]) : new StubServer.Raw(200, type, data);
    }

    /** A checked picture in a colour of its own. */
    String png(int width, int height) {
        int rgb = 0x404040 + (files.size() * 0x2f5a17 & 0xbfbfbf);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) image.setRGB(x, y, (x / 16 + y / 16) % 2 == 0 ? rgb : rgb ^ 0x303030);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return store(".png", out.toByteArray());
    }

    /** A 440 Hz tone, 8 kHz 16-bit mono PCM. */
    private String wav(long ms) {
        int rate = 8000, samples = (int) (rate * ms / 1000);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return store(".wav", wav.array());
    }

    /** Two seconds of H.264 at 4 frames a second, a colour fading in. */
    private String mp4() {
        try {
            File tmp = File.createTempFile("feed", ".mp4");
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(tmp, 4);
            for (int frame = 0; frame < 8; frame++) {
                Picture picture = Picture.create(64, 64, ColorSpace.RGB);
                Arrays.fill(picture.getPlaneData(0), (byte) (frame * 32 - 128));
                encoder.encodeNativeFrame(picture);
            }
            encoder.finish();
            byte[] data = Files.readAllBytes(tmp.toPath());
            tmp.delete();
            return store(".mp4", data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String store(String type, byte[] data) {
        String name = "feed/" + files.size() + type;
        files.put(name, data);
        return name;
    }
}
