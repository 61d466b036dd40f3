/*
 * Host stand-in for the phone's activity manager, for the start launcher: Robolectric only records
 * the activities an app starts, while a phone shows them. Every activity of the app that is started
 * (by a screen, a notification, the widget or the launcher) is created through Robolectric with that
 * intent and stays the top screen until it finishes; its result then goes to the screen that
 * started it. A singleTop screen on top, or one under a CLEAR_TOP intent, takes the intent itself.
 * The phone's own parts are played too: a permission request is allowed as a person would allow it,
 * a document picker is answered with the file given after " => " (or cancelled), the package
 * installer reads the update it is handed, a SurfaceView gets its surface, and a camera preview is
 * shown the code given after " => ".
 */
package ru.raldara.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSurfaceView;

public final class HostScreens {
    private static final String PACKAGE_ARCHIVE = "application/vnd.android.package-archive";

    /** One shown activity, with the screen that started it for a result (code >= 0). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen starter;
        final Intent intent;
        final int code;

        Screen(ActivityController<? extends Activity> controller, Screen starter, Intent intent, int code) {
            this.controller = controller;
            this.starter = starter;
            this.intent = intent;
            this.code = code;
        }
    }

    private final Application app;
    private final List<Screen> stack = new ArrayList<>();
    /** The person's answer after " => ": a file for a picker, a code for the camera; used once. */
    public String answer;

    public HostScreens(Application app) {
        this.app = app;
    }

    /** The top screen, or null on the home screen. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The newest shown screen of this class, or null. */
    public <T extends Activity> T find(Class<T> type) {
        for (int i = stack.size() - 1; i >= 0; i--)
            if (type.isInstance(stack.get(i).controller.get())) return type.cast(stack.get(i).controller.get());
        return null;
    }

    /**
     * Plays the system once: takes every started activity in order, answers permissions, pickers
     * and the camera, and closes a finished top screen. Returns whether anything happened.
     */
    public boolean step() throws Exception {
        boolean moved = started(false);
        if (answer != null && top() != null && HostCamera.show(answer)) {
            System.out.println("camera shows " + answer);
            answer = null;
            moved = true;
        }
        if (!stack.isEmpty() && top().isFinishing()) {
            close();
            moved = true;
        }
        return moved;
    }

    /**
     * Starts what was started since the last time, in order. An activity that a notification or the
     * widget starts (outside) answers no one, whatever request code Robolectric gives it.
     */
    public boolean started(boolean outside) throws Exception {
        ShadowApplication system = shadowOf(app);
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; (next = system.getNextStartedActivityForResult()) != null; )
            started.add(next);
        system.clearNextStartedActivities();
        Collections.reverse(started);
        for (ShadowActivity.IntentForResult request : started) start(request.intent, outside ? -1 : request.requestCode);
        return !started.isEmpty();
    }

    private void start(Intent intent, int code) throws Exception {
        Screen starter = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] granted = new int[names.length]; // all PERMISSION_GRANTED
            shadowOf(app).grantPermissions(names);
            System.out.println("allowed " + String.join(", ", names));
            starter.controller.get().onRequestPermissionsResult(code, names, granted);
            return;
        }
        if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
            open(app.getPackageManager().getActivityInfo(intent.getComponent(), 0), intent, starter, code);
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) && PACKAGE_ARCHIVE.equals(intent.getType())) {
            install(intent.getData());
        } else if (Intent.ACTION_OPEN_DOCUMENT.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)
                || Intent.ACTION_CREATE_DOCUMENT.equals(action)) {
            pick(intent, starter, code);
        } else {
            System.out.println("another app opens " + action + " " + intent.getData());
            if (code >= 0) shadowOf(starter.controller.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
        }
    }

    /** The app's own activity (an alias opens its target), as a new screen or with a new intent. */
    private void open(ActivityInfo info, Intent intent, Screen starter, int code) throws Exception {
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        Class<? extends Activity> type = Class.forName(name, true, app.getClassLoader()).asSubclass(Activity.class);
        Screen existing = null;
        for (Screen screen : stack) if (type.isInstance(screen.controller.get())) existing = screen;
        if (existing != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
            while (stack.get(stack.size() - 1) != existing) {
                top().finish();
                close();
            }
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (existing != null && existing == stack.get(stack.size() - 1) && singleTop && code < 0) {
            existing.controller.newIntent(intent);
            System.out.println("screen " + type.getSimpleName() + " takes the intent");
            return;
        }
        if (starter != null) starter.controller.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(new Screen(controller, code >= 0 ? starter : null, intent, code));
        surfaces(controller.get().getWindow().getDecorView());
        if (starter != null) starter.controller.stop();
    }

    /** The display gives every SurfaceView of a new screen its surface. */
    public static void surfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
                callback.surfaceCreated(holder);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) surfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Closes the finished top screen; the one below comes back, with the result if it asked for one. */
    private void close() {
        Screen done = stack.remove(stack.size() - 1);
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        done.controller.pause();
        if (below != null) below.controller.restart();
        if (done.starter != null && stack.contains(done.starter)) {
            ShadowActivity finished = shadowOf(done.controller.get());
            shadowOf(done.starter.controller.get()).receiveResult(done.intent, finished.getResultCode(), finished.getResultIntent());
        }
        if (below != null) below.controller.resume();
        done.controller.stop().destroy();
        if (below == null) System.out.println("the app has no screen open: the phone shows its home screen");
    }

    /** The system's document picker, answered with the person's file or cancelled. */
    private void pick(Intent intent, Screen starter, int code) {
        String file = answer;
        answer = null;
        Intent given = null;
        if (file != null && !file.isEmpty()) {
            File chosen = new File(file);
            Uri document = Uri.parse("content://host.files/" + Uri.encode(chosen.getName()));
            if (Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction()))
                shadowOf(app.getContentResolver()).registerOutputStreamSupplier(document, () -> {
                    try {
                        return new FileOutputStream(chosen);
                    } catch (IOException error) {
                        throw new UncheckedIOException(error);
                    }
                });
            else
                shadowOf(app.getContentResolver()).registerInputStreamSupplier(document, () -> {
                    try {
                        return new FileInputStream(chosen);
                    } catch (IOException error) {
                        throw new UncheckedIOException(error);
                    }
                });
            given = new Intent().setData(document);
        }
        System.out.println("picker " + intent.getAction() + (given == null ? " cancelled" : " answered with " + file));
        if (code >= 0) shadowOf(starter.controller.get()).receiveResult(intent,
                given == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, given);
    }

    /** The package installer reads the update the app hands it, as a phone's installer would. */
    private void install(Uri update) throws IOException {
        long size = 0;
        String name;
        try (InputStream input = app.getContentResolver().openInputStream(update)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) size += read;
        }
        try (Cursor cursor = app.getContentResolver().query(update, null, null, null, null)) {
            cursor.moveToFirst();
            name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
        System.out.println("installer opens " + update + ": " + app.getContentResolver().getType(update)
                + ", \"" + name + "\", " + size + " bytes read");
    }

    /** The person presses back on the top screen. */
    public void back() {
        if (top() != null) top().onBackPressed();
    }

    /** The person taps the top screen's visible button of this label; false when there is none. */
    public boolean press(String label) {
        for (View view : views()) {
            if (view instanceof Button && view.isShown() && label.equals(((Button) view).getText().toString().trim())) {
                view.performClick();
                return true;
            }
        }
        return false;
    }

    /** The person fills the top screen's visible text field; false when there is none. */
    public boolean type(String text) {
        for (View view : views()) {
            if (view instanceof EditText && view.isShown()) {
                ((EditText) view).setText(text);
                return true;
            }
        }
        return false;
    }

    /** The top screen's WebView, or null. */
    public WebView web() {
        for (View view : views()) if (view instanceof WebView) return (WebView) view;
        return null;
    }

    private List<View> views() {
        List<View> all = new ArrayList<>();
        if (top() != null) collect(top().findViewById(android.R.id.content), all);
        return all;
    }

    private static void collect(View view, List<View> all) {
        all.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
    }

    /** What the top screen shows: its address, texts, [buttons] and {text fields}. */
    public String describe() {
        Activity top = top();
        if (top == null) return "screen none (home screen)";
        StringBuilder shown = new StringBuilder("screen " + top.getClass().getSimpleName());
        for (View view : views()) {
            if (!view.isShown()) continue;
            if (view instanceof WebView) shown.append(' ').append(((WebView) view).getUrl());
            else if (view instanceof EditText) shown.append(" {").append(((EditText) view).getText()).append('}');
            else if (view instanceof Button) shown.append(" [").append(((Button) view).getText().toString().trim()).append(']');
            else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                shown.append(" \"").append(((TextView) view).getText()).append('"');
        }
        return shown.toString();
    }
}
