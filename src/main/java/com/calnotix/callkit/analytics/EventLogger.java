/*
 * Records analytics events along two paths: each logEvent call forwards the event to MobclickAgent
 * and also writes it as a JSON fragment to its own file in an event folder under the app's files
 * directory. A Runnable, first posted from the constructor, walks those files on the Handler,
 * sends each one inside a dataCollection JSON array through DataService, and deletes it once the
 * server answers true. It pauses one second between files and two minutes between passes or while
 * the network is unavailable. init must run before logEvent, because logEvent reads the static
 * instance.
 */
package com.calnotix.callkit.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import com.umeng.analytics.MobclickAgent;
import com.calnotix.accounting.bean.AuthResp;
import com.calnotix.callkit.bean.user.UserEvent;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.util.JsonUtil;
import com.calnotix.callkit.util.Logger;
import com.calnotix.callkit.util.NetworkMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EventLogger {

    /**
     * Created by the first init call only; later init calls keep that first instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static EventLogger instance = null;

    private String androidId;
    private String filesDir;
    private final Context appContext;
    /**
     * A Handler built with no Looper binds to the Looper of the thread running the constructor,
     * and every upload step is reposted on it.
     */
    private final Handler handler = new Handler();
    /**
     * Sequence number appended to sessionId to give each queued event a distinct file name; it is
     * only incremented inside the synchronized queue.
     */
    private int counter = 0;
    /**
     * Random per instance, so file names from separate runs of the process do not collide in the
     * shared folder.
     */
    private String sessionId = UUID.randomUUID().toString();
    private long sessionStartTime = System.currentTimeMillis();

    @SuppressLint("HardwareIds")
    private EventLogger(Context context) {
        appContext = context.getApplicationContext();
        // Crash capture is off and automatic activity duration tracking is off, so page timing
        // comes only from the onPageStart and onPageEnd calls below.
        MobclickAgent.setCatchUncaughtExceptions(false);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setDebugMode(false);

        // If the lookup throws, the stack trace is printed and androidId stays null.
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Read before uploadTask is posted, because run builds the event folder path from it.
        filesDir = context.getFilesDir().getAbsolutePath();
        handler.post(uploadTask);
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new EventLogger(context);
        }
    }

    private static void reportEvent(Context context, String event) {
        MobclickAgent.onEvent(context, event);
    }

    private static void reportEventWithParams(Context context, String event, Map map) {
        MobclickAgent.onEvent(context, event, map);
    }

    public static void onPageStart(String page) {
        Logger.debug("EventLogger", "onPageStart " + page);
        MobclickAgent.onPageStart(page);
    }

    public static void onPageEnd(String page) {
        Logger.debug("EventLogger", "onPageEnd " + page);
        MobclickAgent.onPageEnd(page);
    }

    public static void onResume(Activity activity) {
        Logger.debug("EventLogger", "onResume " + activity.getClass().getSimpleName());
        MobclickAgent.onResume(activity);
    }

    public static void onPause(Activity activity) {
        Logger.debug("EventLogger", "onPause " + activity.getClass().getSimpleName());
        MobclickAgent.onPause(activity);
    }

    /**
     * params are alternating key and value pairs, for example ("id", 5, "src", "feed") gives
     * {id=5, src=feed}. An odd count such as ("id") sends the event with no map, and a pair whose
     * key is not a String is dropped.
     */
    public static void logEvent(String event, Object... params) {
        Logger.debug("EventLogger", event);
        UserEvent e = new UserEvent();
        e.event = event;
        if (params != null && params.length > 0 && params.length % 2 == 0) {
            Map<String, Object> map = new HashMap<>();
            for (int index = 0; index < params.length; index += 2) {
                if (params[index] instanceof String) {
                    map.put((String) params[index], params[index + 1]);
                }
            }
            e.param = map;
            reportEventWithParams(instance.appContext, event, map);
        } else {
            reportEvent(instance.appContext, event);
        }
        // The event is written to disk on both branches, with or without parameters.
        instance.queue(e);
    }

    /**
     * Each event is a file of its own, so a file being uploaded never changes.
     */
    private synchronized void queue(UserEvent e) {
        // Each file is named sessionId-counter and holds the event JSON followed by one comma,
        // which uploadFile later strips before wrapping the body.
        File dir = new File(filesDir + "/event/");
        // If the folder cannot be created, opening the stream throws and the event is only logged
        // to the stack trace.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, sessionId + "-" + counter++))) {
            out.write((JsonUtil.toJson(e) + ",").getBytes());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * files == null means the next run rescans the folder; otherwise each run handles files[index]
     * and then advances.
     */
    private final Runnable uploadTask = new Runnable() {

        private int index = 0;
        private File[] files;

        {
            // Runs when the field is initialized and seeds files with whatever is already in the
            // folder; if listing returns null, the path is deleted.
            File file = new File(filesDir + "/event/");
            if (file.exists()) {
                files = file.listFiles();
                if (files == null) {
                    file.delete();
                }
            }
        }


        private void uploadFile(final File file) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                // available() is taken as the file length, minus the trailing comma that queue
                // writes; a file that holds only that comma or is empty gives sz <= 0.
                int sz = inputStream.available() - 1;
                if (sz > 0) {
                    byte[] buffer = new byte[sz];
                    inputStream.read(buffer, 0, sz);
                    String body = new String(buffer, 0, buffer.length);

                    // For example, a body of {"event":"a"} becomes
                    // {"dataCollection":[{"event":"a"}]}.
                    String pack = "{\"dataCollection\":[" + body + "]}";
                    Logger.debug(getClass(), pack);

                    // The request runs asynchronously, so the next step is scheduled from onResult
                    // rather than here.
                    ResponseObserver.applySchedulers(
                            DataService.API.submitLog(pack)).subscribe(new ResponseObserver<AuthResp<Boolean>>() {

                        @Override
                        protected void onResult(AuthResp<Boolean> response, ResultCode code) {
                            // The file is deleted only when data is true; with false or null data
                            // it stays on disk for the next pass, and the loop continues after one
                            // second either way.
                            if (response != null) {
                                if (response.data != null) {
                                    if (response.data) {
                                        file.delete();
                                    }
                                }
                                handler.postDelayed(uploadTask, 1000);
                            }
                        }
                    });
                } else {
                    // An empty file is removed and the loop moves to the next one after one
                    // second.
                    file.delete();
                    handler.postDelayed(uploadTask, 1000);
                }
                // The stream can be closed right away, because the body has already been copied
                // into the request string.
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // While offline, the same index is retried after two minutes. index advances before the
        // server answers, so the next run takes the next file.
        private void uploadNext() {
            if (NetworkMonitor.isAvailable())
                if (index < files.length) {
                    // Directories are skipped. Once the list is used up, files is reset to null so
                    // the next run rescans the folder after two minutes.
                    if (files[index].isFile()) {
                        uploadFile(files[index]);
                        index++;
                    } else {
                        index++;
                        handler.postDelayed(this, 1000);
                    }
                } else {
                    files = null;
                    handler.postDelayed(this, 120 * 1000);
                }
            else {
                handler.postDelayed(this, 120 * 1000);
            }
        }

        @Override
        public void run() {
            // A scan only loads the list and waits one second before the first upload. An empty
            // folder ends the pass at once, while a missing folder makes listFiles return null, so
            // the scan repeats every second.
            if (files == null) {
                index = 0;
                files = new File(filesDir + "/event/").listFiles();
                handler.postDelayed(this, 1000);
            } else {
                uploadNext();
            }
        }
    };

}
