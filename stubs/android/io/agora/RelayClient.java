/*
 * Not part of any SDK: the link that the stand-ins for Agora signalling, Agora RTC and RongCloud IM
 * share to reach the relay in the server stand-in (stubs/server .../SignalRelay), whose base URL is
 * the system property calnotix.server. Without it every request fails, as without network.
 */
package io.agora;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class RelayClient {

    /** Receives a session's events on the client's worker. */
    public interface Sink {
        void onEvent(String session, JsonObject event, int left);

        /** The session ended: closed by the relay, or lost when the relay can't be reached. */
        void onClosed(String session, boolean lost);
    }

    /** The SDK's own thread: runs requests and callbacks in order; holds them until start(). */
    public static final class Worker implements Executor {
        private final ThreadPoolExecutor pool;
        private List<Runnable> held = new ArrayList<>();

        public Worker(final String name) {
            pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread thread = new Thread(r, name);
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
            pool.allowCoreThreadTimeOut(true);
        }

        public synchronized void start() {
            if (held != null) {
                for (Runnable task : held) pool.execute(task);
                held = null;
            }
        }

        @Override
        public synchronized void execute(final Runnable task) {
            Runnable safe = new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            };
            if (held != null) held.add(safe);
            else pool.execute(safe);
        }
    }

    private RelayClient() {
    }

    public static JsonObject post(String path, JsonObject body) throws IOException {
        return request(path, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Long-polls the session on a thread of its own and hands its events to sink on worker. */
    public static void listen(final String session, final Executor worker, final Sink sink) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean closed = false;
                while (!closed) {
                    final JsonObject reply;
                    try {
                        reply = request("relay/poll?wait=1000&session=" + URLEncoder.encode(session, "UTF-8"), null);
                    } catch (IOException e) {
                        closed(worker, sink, session, true);
                        return;
                    }
                    final JsonArray events = reply.getAsJsonArray("events");
                    for (int i = 0; i < events.size(); i++) {
                        final JsonObject event = events.get(i).getAsJsonObject();
                        final int left = events.size() - i - 1;
                        worker.execute(new Runnable() {
                            @Override
                            public void run() {
                                sink.onEvent(session, event, left);
                            }
                        });
                    }
                    closed = reply.get("closed").getAsBoolean();
                }
                closed(worker, sink, session, false);
            }
        }, "relay-poll");
        thread.setDaemon(true);
        thread.start();
    }

    private static void closed(Executor worker, final Sink sink, final String session, final boolean lost) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                sink.onClosed(session, lost);
            }
        });
    }

    public static String str(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public static int num(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static JsonObject request(String path, byte[] body) throws IOException {
        String base = System.getProperty("calnotix.server");
        if (base == null || base.isEmpty()) throw new IOException("no server (calnotix.server unset)");
        HttpURLConnection connection = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + "/" + path)
                .openConnection();
        try {
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(10000);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("relay answered " + connection.getResponseCode() + " to " + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) data.write(buf, 0, n);
            in.close();
            return JsonParser.parseString(new String(data.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            connection.disconnect();
        }
    }
}
