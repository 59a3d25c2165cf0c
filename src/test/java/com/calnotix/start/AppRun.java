/*
 * Runs the app end to end against a StubServer. It seeds the server from system properties with an
 * optional release and one login user, then publishes the server's URL as "calnotix.server". It
 * sets up Fresco for Robolectric and launches the app on a Device. It then plays the
 * semicolon-separated "steps" script on that device: "shot:path", "back", "wait:ms",
 * "type:id=text", or the visible text of something to tap. After each step that can change the
 * screen, show prints the top activity, any new toast and the visible texts.
 */
package com.calnotix.start;

import android.app.Application;

import com.calnotix.Device;
import com.calnotix.callkit.util.CryptoUtil;
import com.calnotix.stubserver.StubServer;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's run under Robolectric, for Start: the server stand-in, then the launcher activity as
 * a user sees it, with the steps given in the "steps" property.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {

    @Test
    public void run() throws Exception {
        // Integer.getInteger falls back to 0 when "port" is unset or is not a valid integer.
        StubServer server = StubServer.start(Integer.getInteger("port", 0));
        String release = System.getProperty("release");
        if (release != null) {
            server.releases.publish(release, "新版本修复了一些问题", server.url() + "/static/download.html", false);
        }
        // The value splits at every colon, so the default gives phone "13800000000" and password
        // "abc123". A value with no colon has no user[1] and throws on the next line, and anything
        // after a second colon is dropped. Only the password's hash reaches the server.
        String[] user = System.getProperty("user", "13800000000:abc123").split(":");
        server.accounts.addUser(user[0], CryptoUtil.hashString(user[1]), "演示用户", 1);
        // Set before the launch below, so anything reading this property during start-up gets the
        // stub server's URL.
        System.setProperty("calnotix.server", server.url());
        SoLoader.setInTestMode();
        // Fresco's native memory isn't there under Robolectric: images decode in Java heap buffers.
        Application app = RuntimeEnvironment.getApplication();
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        Device device = new Device();
        device.launch();
        // Prints the launch screen before any step runs.
        show(device, "start");
        // By default the script taps "同意" and then saves a screenshot to target/start.png.
        String steps = System.getProperty("steps", "同意;shot:target/start.png");
        for (String step : steps.split(";")) {
            step = step.trim();
            // Skips blank entries, such as those from ";;" or a trailing ";".
            if (step.isEmpty()) continue;
            if (step.startsWith("shot:")) {
                device.screenshot(step.substring(5));
                System.out.println("screenshot: " + step.substring(5));
                // A screenshot changes nothing on screen, so the show call below is skipped for
                // it.
                continue;
            } else if (step.equals("back")) {
                device.back();
            } else if (step.startsWith("wait:")) {
                // Lets the device settle every 50 ms until the time has passed, so "wait:2000"
                // gives about 40 rounds. A non-numeric value throws NumberFormatException.
                long end = System.currentTimeMillis() + Long.parseLong(step.substring(5));
                while (System.currentTimeMillis() < end) {
                    device.settle();
                    Thread.sleep(50);
                }
            } else if (step.startsWith("type:")) {
                // "{sms}" is replaced before the split, and splitting at the first "=" keeps any
                // later "=" in the text. With last code 1234, "type:code={sms}" gives id name
                // "code" and text "1234". A step without "=" throws on parts[1], and an unknown id
                // name resolves to 0.
                String[] parts = step.substring(5).replace("{sms}", String.valueOf(server.accounts.lastCode())).split("=", 2);
                device.type(device.top().getResources().getIdentifier(parts[0], "id", device.top().getPackageName()), parts[1]);
            } else if (device.findTappable(step) == null) {
                throw new AssertionError("nothing shows \"" + step + "\"");
            } else {
                device.touch(device.findTappable(step));
            }
            show(device, step);
        }
        server.stop();
    }

    /**
     * Kept across calls so a toast is printed only once. A later toast with the same text as the
     * last printed one is not printed either.
     */
    private static String lastToast;

    private static void show(Device device, String step) {
        // An empty device means every activity has finished, for example after pressing back on
        // the first screen.
        System.out.println("== after " + step + ": " + (device.isEmpty() ? "(app closed)" : device.top().getClass().getSimpleName()));
        if (ShadowToast.getLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(lastToast)) {
            lastToast = ShadowToast.getTextOfLatestToast();
            System.out.println("  (toast) " + lastToast);
        }
        if (!device.isEmpty()) {
            for (String text : device.texts()) System.out.println("  " + text);
        }
    }
}
