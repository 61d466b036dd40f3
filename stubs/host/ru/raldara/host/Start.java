/*
 * The start launcher (stubs/start), playing the host's part, since Robolectric's WebView runs no
 * script: it creates MainActivity through Robolectric, prints the address the WebView shows, then
 * reads one bridge call a line from standard input, "<action> <json>", calls the page's entry point
 * as the page's script would and prints what the app hands back to the page (replies and events).
 * A screen started for a result is answered with what follows " => " on the line, as a person
 * would answer it: a file for the document picker, a code for the barcode camera (none: manual
 * entry), a text for the voice screen. Other lines: "intent <raldara-notice address>" or
 * "intent update" hands a notification, widget or update tap to the app, "page <address>" shows
 * another page, "back" presses back.
 */
package ru.raldara.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import ru.raldara.cabinet.MainActivity;

public final class Start {
    private static final String PREFIX = "window.cabinetBridge&&cabinetBridge.";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        private ActivityController<MainActivity> controller;
        private HostWebView page;
        private int printed;
        private ShadowActivity.PermissionsRequest asked;

        @Test
        public void run() throws Exception {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            page = Shadow.extract(web);
            idle();
            System.out.println("address " + web.getUrl());
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = input.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String answer = null;
                int arrow = line.indexOf(" => ");
                if (arrow >= 0) {
                    answer = line.substring(arrow + 4).trim();
                    line = line.substring(0, arrow).trim();
                }
                String[] parts = line.split(" ", 2);
                String rest = parts.length > 1 ? parts[1].trim() : "";
                switch (parts[0]) {
                    case "intent":
                        controller.newIntent("update".equals(rest)
                                ? new Intent("ru.raldara.cabinet.OPEN_UPDATE").setClassName(activity, "ru.raldara.cabinet.UpdateOpen")
                                : new Intent("ru.raldara.cabinet.OPEN_NOTICE").setClassName(activity, "ru.raldara.cabinet.NotificationOpen")
                                .setData(Uri.parse(rest)));
                        idle();
                        break;
                    case "page":
                        web.loadUrl(rest);
                        idle();
                        System.out.println("address " + web.getUrl());
                        break;
                    case "back":
                        activity.onBackPressed();
                        idle();
                        System.out.println("address " + web.getUrl());
                        break;
                    default:
                        int id = activity.call(parts[0], rest.isEmpty() ? "{}" : rest);
                        if (id == 0) System.out.println("refused " + parts[0] + ": the home page is not shown");
                        else await(activity, id, answer);
                }
                print();
            }
            controller.pause().stop().destroy();
        }

        private void idle() throws Exception {
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Runs the main thread until the call's reply reaches the page, answering screens meanwhile. */
        private void await(MainActivity activity, int id, String answer) throws Exception {
            String reply = PREFIX + "reply(" + id + ",";
            long deadline = System.currentTimeMillis() + 120_000;
            while (System.currentTimeMillis() < deadline) {
                idle();
                answer(activity, answer);
                print();
                synchronized (page.scripts) {
                    if (page.scripts.stream().anyMatch(script -> script.startsWith(reply))) return;
                }
                Thread.sleep(20);
            }
            System.out.println("no reply to call " + id);
        }

        private void answer(MainActivity activity, String answer) throws FileNotFoundException {
            ShadowActivity screen = shadowOf(activity);
            if (screen.getLastRequestedPermission() != null && screen.getLastRequestedPermission() != asked) {
                asked = screen.getLastRequestedPermission();
                String[] names = screen.getLastRequestedPermission().requestedPermissions;
                int code = screen.getLastRequestedPermission().requestCode;
                shadowOf(activity.getApplication()).grantPermissions(names);
                activity.onRequestPermissionsResult(code, names, new int[]{PackageManager.PERMISSION_GRANTED});
                System.out.println("granted " + String.join(", ", names));
            }
            for (ShadowActivity.IntentForResult waiting; (waiting = screen.getNextStartedActivityForResult()) != null; ) {
                Intent question = waiting.intent;
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(question.getAction())) continue;
                if (waiting.requestCode < 0) {
                    System.out.println("started " + describe(question));
                    continue;
                }
                Intent given = null;
                if (Intent.ACTION_OPEN_DOCUMENT.equals(question.getAction()) && answer != null) {
                    File file = new File(answer);
                    Uri picked = Uri.parse("content://host.files/" + Uri.encode(file.getName()));
                    shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> {
                        try {
                            return new FileInputStream(file);
                        } catch (FileNotFoundException missing) {
                            throw new IllegalStateException(missing);
                        }
                    });
                    given = new Intent().setData(picked);
                } else if (question.getComponent() != null && question.getComponent().getClassName().endsWith("BarcodeCamera")
                        && answer != null && !answer.isEmpty()) {
                    given = new Intent().putExtra("code", answer);
                } else if (question.getComponent() != null && question.getComponent().getClassName().endsWith("VoiceNote")
                        && answer != null) {
                    given = new Intent().putExtra("text", answer);
                }
                System.out.println("screen " + describe(question) + (given == null ? " cancelled" : " answered"));
                screen.receiveResult(question, given == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, given);
            }
        }

        private static String describe(Intent intent) {
            String text = intent.getComponent() != null ? intent.getComponent().getShortClassName()
                    : intent.getAction() + " " + intent.getData();
            return intent.getExtras() == null ? text : text + " " + intent.getExtras();
        }

        /** Prints the scripts the app handed to the page since the last time. */
        private void print() {
            synchronized (page.scripts) {
                for (; printed < page.scripts.size(); printed++) {
                    String script = page.scripts.get(printed);
                    System.out.println(script.startsWith(PREFIX) ? script.substring(PREFIX.length()) : script);
                }
            }
        }
    }
}
