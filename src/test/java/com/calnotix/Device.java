/*
 * Stands in for an Android device in Robolectric tests, keeping its own stack of activity
 * controllers in place of a task. Activities are started only through start, from launch or from
 * an app call to startActivity that settle picks up. settle runs the main looper and applies what
 * the app asked for, one change per pass: new activities, answers to permission requests, finished
 * activities and results to their callers. Every user action (tap, touch, type, back) ends with
 * settle, and waitUntil repeats it until background work shows a result. find, tap and texts
 * search the shown dialogs first and then the front activity.
 */
package com.calnotix;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device for the app under Robolectric: it launches the manifest's launcher activity,
 * follows the activities the app starts and finishes (with their results), idles the main looper
 * while the app's background work completes, and lets a user's taps and typing reach the screen.
 * Intents that leave the app (a browser, the gallery) are kept in {@link #external}.
 */
public class Device {
    /**
     * One activity on the stack, with the request code it was started for; -1 means no result goes
     * back to the one below when it finishes.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /**
     * The last entry is the activity in front; top, back and settle all work on the end of the
     * list.
     */
    private final List<Entry> stack = new ArrayList<>();
    public final List<Intent> external = new ArrayList<>();
    /**
     * Kept side by side with external, one request code for each intent; answer uses the last one.
     */
    private final List<Integer> externalRequests = new ArrayList<>();
    /** How the device answers the app's permission requests. */
    public boolean grantPermissions = true;
    /**
     * The request already answered; getLastRequestedPermission keeps returning the last request,
     * so without this settle would answer it on every pass.
     */
    private ShadowActivity.PermissionsRequest answered;

    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first of the app's launcher activities; the app must declare at least one, or
        // get(0) throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // -1 because nothing waits for the launcher's result; settle then follows a splash that
        // starts the main screen and finishes.
        start(main.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name)), -1);
        settle();
        return top();
    }

    /** Starts an activity as another app (or the system) would. */
    public Activity start(Intent intent) {
        start(intent, -1);
        settle();
        return top();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        // As Android orders it: the old one pauses, the new one comes to the front, then the old one stops.
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1).controller;
        if (previous != null) previous.pause();
        try {
            // The class is loaded by name from the intent's component, so every intent reaching
            // here must name one; settle resolves it first.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup drives the new activity through create, start and resume before it goes on the
            // stack.
            stack.add(new Entry(Robolectric.buildActivity(type, intent).setup(), requestCode));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (previous != null) previous.stop();
    }

    /** Recreates the front activity, as a configuration change does. */
    public Activity recreate() {
        stack.get(stack.size() - 1).controller.recreate();
        settle();
        return top();
    }

    /** Leaves the app with the home key; reopen() comes back to it. */
    public void home() {
        // Only the front activity is paused and stopped; activities below were stopped when it
        // came to the front.
        stack.get(stack.size() - 1).controller.pause().stop();
        settle();
    }

    public void reopen() {
        // Reverses home: restart runs onRestart and onStart, then resume brings the front activity
        // back.
        stack.get(stack.size() - 1).controller.restart().resume();
        settle();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    /** Runs the main looper until the screens stop changing. */
    public void settle() {
        // At most 100 passes, each handling one change; if changes keep coming past that, it
        // returns without an error.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Asks only the front activity for an intent it started; each pass takes one, and
            // continue repeats the loop so the next one is seen.
            ShadowActivity.IntentForResult next = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
            if (next != null) {
                ComponentName component = next.intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
                if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    // An intent that resolves inside the app's own package is started here with
                    // its request code, so its result can come back later.
                    start(next.intent.setComponent(component), next.requestCode);
                } else {
                    // Intents for other apps are only recorded; answer plays the other app's
                    // reply.
                    external.add(next.intent);
                    externalRequests.add(next.requestCode);
                }
                continue;
            }
            ShadowActivity.PermissionsRequest request = stack.isEmpty() ? null : shadowOf(top()).getLastRequestedPermission();
            // A new permission request is answered right away, as configured by grantPermissions.
            if (request != null && request != answered) {
                answered = request;
                // Grant leaves the results all zero, the value of PERMISSION_GRANTED, and also
                // grants the permissions on the application; a refusal fills them with
                // PERMISSION_DENIED.
                int[] results = new int[request.requestedPermissions.length];
                if (grantPermissions) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                } else {
                    java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                continue;
            }
            // A front activity that finished is removed first; the one below then comes back as
            // Android orders it.
            if (!stack.isEmpty() && top().isFinishing()) {
                Entry done = stack.remove(stack.size() - 1);
                ShadowActivity shadow = shadowOf(done.controller.get());
                // The finishing one is paused before the one below restarts, and it is stopped and
                // destroyed only after that one resumes.
                done.controller.pause();
                if (!stack.isEmpty()) {
                    ActivityController<? extends Activity> back = stack.get(stack.size() - 1).controller;
                    back.restart();
                    // Only an activity started for a result (code 0 or above) delivers one;
                    // onActivityResult is protected, hence the reflective call.
                    if (done.requestCode >= 0) {
                        ReflectionHelpers.callInstanceMethod(top(), "onActivityResult",
                                ReflectionHelpers.ClassParameter.from(int.class, done.requestCode),
                                ReflectionHelpers.ClassParameter.from(int.class, shadow.getResultCode()),
                                ReflectionHelpers.ClassParameter.from(Intent.class, shadow.getResultIntent()));
                    }
                    back.resume();
                }
                done.controller.stop().destroy();
                continue;
            }
            // One that finished while it was behind another (a splash that started the main screen).
            Entry behind = null;
            // Looks only below the top for an activity that finished while covered, and removes at
            // most one per pass.
            for (int j = 0; j < stack.size() - 1 && behind == null; j++) {
                if (stack.get(j).controller.get().isFinishing()) behind = stack.remove(j);
            }
            // No change in this pass: the screens have stopped changing.
            if (behind == null) return;
            behind.controller.destroy();
        }
    }

    /** Answers the last intent that left the app, as the app that took it (gallery, camera, crop) would. */
    public void answer(int resultCode, Intent data) {
        // Delivers to whatever activity is in front now, with the last external request code;
        // answer must follow the intent it replies to, or the code is wrong.
        ReflectionHelpers.callInstanceMethod(top(), "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, externalRequests.get(externalRequests.size() - 1)),
                ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
        settle();
    }

    /** Settles until the condition holds, letting background requests finish. */
    public void waitUntil(BooleanSupplier condition) {
        // Measured in real time because background requests run on real threads; the condition is
        // checked after each settle, at least every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return;
            // Gives up after about 10 seconds with an AssertionError, failing the test.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The screen's roots, front first: showing dialogs, then the activity. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks the shown dialogs from the last one back, so the most recent dialog comes first,
        // and skips dialogs that have been dismissed.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** The first shown view whose text or description is the given one, front windows first. */
    public View find(String text) {
        List<View> all = new ArrayList<>();
        for (View root : roots()) findAll(root, text, all);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Of the views showing this text, the first that is or sits in a clickable view, else the first. */
    public View findTappable(String text) {
        List<View> all = new ArrayList<>();
        for (View root : roots()) findAll(root, text, all);
        for (View view : all) {
            // Climbs from the match to the root; a match inside a clickable view wins even over an
            // earlier match that is not.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) return view;
            }
        }
        return all.isEmpty() ? null : all.get(0);
    }

    private static void findAll(View view, String text, List<View> found) {
        // A hidden view hides its whole subtree, so nothing under it matches.
        if (!view.isShown()) return;
        // Either the whole text or the content description must equal the string; part of a text
        // does not match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                || text.equals(view.getContentDescription())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findAll(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    /** Taps the view with this text (or its clickable parent). */
    public void tap(String text) {
        View view = findTappable(text);
        if (view == null) throw new AssertionError("nothing shows \"" + text + "\": " + texts());
        tap(view);
    }

    public void tap(View view) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        // Clicks the nearest clickable ancestor, since the matching view is often the label inside
        // a clickable row.
        target.performClick();
        settle();
    }

    /** A finger's tap at the view's centre through its window, so that touch listeners (list rows) see it. */
    public void touch(View view) {
        View root = view.getRootView();
        int[] at = new int[2], rootAt = new int[2];
        view.getLocationInWindow(at);
        root.getLocationInWindow(rootAt);
        // Centre in the root's coordinates: a 200×80 view at (100, 300) in a root at (0, 0) gets x
        // = 200 and y = 340.
        float x = at[0] - rootAt[0] + view.getWidth() / 2f, y = at[1] - rootAt[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, at the same point, so it reads as a tap and not
        // as a drag.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    public void tap(int id) {
        View view = null;
        for (View root : roots()) {
            view = root.findViewById(id);
            // Takes the first match that is shown, searching dialogs before the activity.
            if (view != null && view.isShown()) break;
        }
        if (view == null) throw new AssertionError("no view " + id);
        tap(view);
    }

    public void type(int id, String text) {
        for (View root : roots()) {
            View view = root.findViewById(id);
            // Only a shown EditText is taken; setText triggers the field's text watchers just as
            // typing would.
            if (view instanceof EditText && view.isShown()) {
                ((EditText) view).setText(text);
                settle();
                return;
            }
        }
        throw new AssertionError("no field " + id);
    }

    public void back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // A shown dialog takes the back key before the activity, the most recent dialog first.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                dialogs.get(i).onBackPressed();
                settle();
                return;
            }
        }
        // settle then removes the activity if it finished on back.
        top().onBackPressed();
        settle();
    }

    /** The texts the screen shows, front windows first; an empty field shows its hint in []. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A field with no text lists its hint in brackets, so an error message shows which
            // fields are empty.
            if (text.getText().length() > 0) texts.add(text.getText().toString());
            else if (text.getHint() != null) texts.add("[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Draws the front window into a PNG (needs NATIVE graphics). */
    public void screenshot(String file) throws Exception {
        View root = roots().get(0);
        // Each side is at least 1 pixel, since a bitmap cannot have a zero size and a window not
        // yet laid out measures 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
