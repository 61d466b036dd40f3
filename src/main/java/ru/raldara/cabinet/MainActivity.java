/*
 * The app's start: one WebView showing the packaged page through PackagedWeb, and the bridge the
 * page calls. call takes an action name and a JSON argument and returns the call's number at once;
 * the work runs off the UI thread on the executor the code already uses for it, and the reply
 * reaches the page as cabinetBridge.reply(number, json) through evaluateJavascript. Calls are
 * answered only while the home page is shown. Cabinet.listener becomes a "changed" event, and a
 * notification, widget or update intent an "open" event, handed over once the page has called.
 */
package ru.raldara.cabinet;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Hosts the cabinet page and routes each page action to an executor, then answers it with a script
 * call. Several fields are shared across threads: PackagedWeb's onAddress and the page's calls
 * write address and ready, intents write opening, and waitFor together with the result callbacks
 * use waiting and waitingArgument. Order matters here. onAddress clears ready for every reported
 * address, and the first call on the home page sets it again. After each reply, any held open
 * event is sent, so an intent that arrives before the page script has called is kept for later.
 * Screen and permission actions store their call number in waiting and are answered from
 * onActivityResult or onRequestPermissionsResult.
 */
public final class MainActivity extends Activity {
    static final String AUTHORITY = "ru.raldara.cabinet.updates";
    /**
     * Request codes for startActivityForResult and requestPermissions, which onActivityResult uses
     * to pick its answer; NOTIFICATIONS is only ever used as a permission request code.
     */
    private static final int PHOTO = 1, SCAN = 2, VOICE = 3, NOTIFICATIONS = 4;
    /**
     * Source of call numbers. The first call gets 1, so 0 can mean "not answered" in call and
     * "nothing waiting" in waiting.
     */
    private final AtomicInteger calls = new AtomicInteger();
    /**
     * Posts work to the UI thread, so actions that start screens can go through run and reply the
     * same way as worker executors.
     */
    private final Executor ui = this::runOnUiThread;
    /**
     * Kept as a single instance so that onDestroy can detach it from Cabinet only while it is
     * still the registered listener.
     */
    private final Runnable changed = () -> event("changed", null);
    private WebView web;
    /** The last address PackagedWeb reported; calls are answered only while it is home. */
    private volatile String address = "";
    /** True once the page shown at address has called, so events can reach its script. */
    private volatile boolean ready;
    /** An "open" event waiting for the page. */
    private volatile JSONObject opening;
    /** The call waiting for a screen or permission result, and its argument. */
    private int waiting;
    private JSONObject waitingArgument;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Startup housekeeping runs before the page loads. Cabinet itself is opened on
        // Cabinet.LOCAL rather than on the UI thread.
        AutoUpdate.track(getApplication());
        RetiredModels.cleanup(this);
        Reminders.channel(this);
        UpdateJob.schedule(this);
        // Registers the change listener and, in demo builds, fills the cabinet inside one
        // transaction. A failure here is swallowed.
        Cabinet.LOCAL.execute(() -> {
            try {
                Cabinet cabinet = Cabinet.instance(this);
                cabinet.listener = changed;
                if (BuildConfig.DEMO) cabinet.db.tx(() -> {
                    DemoCabinet.open(cabinet);
                    return null;
                });
            } catch (Exception ignored) {
                // Every call reports the failure again through Cabinet.instance.
            }
        });
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // File and content access are off. The page reaches app data through the CabinetAndroid
        // interface registered below.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.setWebViewClient(new PackagedWeb(this));
        // Makes call reachable from page script as CabinetAndroid.call; only methods annotated
        // with @JavascriptInterface are exposed.
        web.addJavascriptInterface(this, "CabinetAndroid");
        setContentView(web);
        web.loadUrl(PackagedWeb.HOME);
        // The launching intent may already carry a reminder, widget or update target. If so, it is
        // held in opening until the page has called.
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the newest intent.
        setIntent(intent);
        handle(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground triggers an automatic sync and refreshes the widget and
        // reminders off the UI thread. Failures are ignored.
        Cabinet.LOCAL.execute(() -> {
            try {
                Cabinet cabinet = Cabinet.instance(this);
                cabinet.autoSync();
                TodayWidget.refreshAsync(cabinet);
                Reminders.updateAsync(cabinet);
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        Cabinet.LOCAL.execute(() -> {
            try {
                Cabinet cabinet = Cabinet.instance(this);
                // Clears the listener only if it is still this activity's, so a listener set by a
                // newer instance stays in place.
                if (cabinet.listener == changed) cabinet.listener = null;
            } catch (Exception ignored) {
            }
        });
        web.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The guide page goes back home; on home, back leaves the app.
        if (!PackagedWeb.home(address)) web.loadUrl(PackagedWeb.HOME);
        else super.onBackPressed();
    }

    void onAddress(String value) {
        // A null address is stored as an empty string. ready drops to false because the script of
        // the newly loaded page has not called yet.
        address = value == null ? "" : value;
        ready = false;
    }

    /** A reminder banner or widget tap names a user and a target; an update notice the updates. */
    private void handle(Intent intent) {
        Uri data = intent.getData();
        try {
            if (Reminders.OPEN.equals(intent.getAction()) && data != null
                    && "raldara-notice".equals(data.getScheme()) && "open".equals(data.getAuthority())
                    && data.getPathSegments().size() == 2) {
                List<String> path = data.getPathSegments();
                opening = new JSONObject().put("userId", path.get(0)).put("target", path.get(1));
            } else if (UpdateJob.OPEN.equals(intent.getAction())) {
                // An update notice carries no user, only the fixed target @update.
                opening = new JSONObject().put("target", "@update");
            }
        } catch (Exception ignored) {
        }
        // If the page has already called, the event goes out now. Otherwise the next reply's call
        // to open delivers it.
        if (ready) ui.execute(this::open);
    }

    private void open() {
        // Takes opening and clears it, so one intent gives at most one open event even though
        // every reply calls open.
        JSONObject value = opening;
        opening = null;
        if (value != null) event("open", value);
    }

    private void deliver(String script) {
        ui.execute(() -> {
            // Checked on the UI thread when the script runs, not when it is queued, so output for
            // a page that has navigated away or a destroyed activity is dropped. The
            // window.cabinetBridge&& prefix makes the script do nothing if the page has not
            // defined the bridge.
            if (PackagedWeb.home(address) && !isDestroyed())
                web.evaluateJavascript("window.cabinetBridge&&cabinetBridge." + script, null);
        });
    }

    private void event(String name, JSONObject payload) {
        // quote produces a JavaScript string literal, and a null payload prints as null. For
        // example, the listener produces event("changed",null).
        deliver("event(" + JSONObject.quote(name) + "," + payload + ")");
    }

    private void reply(int id, JSONObject value) {
        // For example, id 5 with {"ok":true} becomes reply(5,{"ok":true}). Any held open event is
        // queued behind it on the UI thread.
        deliver("reply(" + id + "," + value + ")");
        ui.execute(this::open);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    private static JSONObject failure(Exception error) {
        // If building the message throws, an empty object is returned, so the page still receives
        // a reply.
        try {
            return new JSONObject().put("ok", false).put("error", Cabinet.message(error));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Each action passed here ends in exactly one reply carrying its id. Any Exception from the
     * work becomes {"ok":false,"error":…}.
     */
    private void run(Executor executor, int id, Vault.Work<JSONObject> work) {
        executor.execute(() -> {
            JSONObject result;
            try {
                result = work.run();
            } catch (Exception error) {
                result = failure(error);
            }
            reply(id, result);
        });
    }

    /** Sign-in and sign-out run while AppUpdates treats the account as changing. */
    private JSONObject changeAccount(Cabinet cabinet, Vault.Work<Void> step) throws Exception {
        AppUpdates.accountChanging(cabinet, true);
        // accountChanging is reset in finally, so a failed login or logout does not leave it set.
        // profileChanged and the ok reply are reached only after the step succeeds; otherwise the
        // exception goes on to run's failure reply.
        try {
            step.run();
        } finally {
            AppUpdates.accountChanging(cabinet, false);
        }
        AppUpdates.profileChanged(this);
        return ok();
    }

    private JSONObject widgetNames(Cabinet cabinet, JSONObject request) throws Exception {
        // The profile check and the meta write share one transaction. If verifyProfile throws,
        // setMeta is never reached.
        cabinet.db.tx(() -> {
            JSONObject meta = cabinet.meta();
            cabinet.verifyProfile(meta, request.getString("profileId"));
            cabinet.setMeta(meta.put("widgetNames", request.getBoolean("enabled")));
            return null;
        });
        // The widget refresh and the change notice happen only after the transaction returns.
        TodayWidget.refreshAsync(cabinet);
        cabinet.changed();
        return ok();
    }

    private Intent tool(String profileId, String key, JSONObject links) {
        // Starts ModuleBrowser with the profile, the module key and a web context built from the
        // page's links.
        return new Intent(this, ModuleBrowser.class).putExtra("profile", profileId)
                .putExtra("key", key).putExtra("context", ModuleCatalog.webContext(links));
    }

    private void waitFor(int id, JSONObject request, int code, Intent intent) {
        // Runs on the UI thread because starting a screen or requesting a permission belongs to
        // the activity. Only one call can wait at a time, and a new request overwrites waiting.
        ui.execute(() -> {
            waiting = id;
            waitingArgument = request;
            try {
                if (code == NOTIFICATIONS) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, code);
                else startActivityForResult(intent, code);
            } catch (ActivityNotFoundException missing) {
                // Clears the slot so that a later result is not matched to this call.
                waiting = 0;
                reply(id, failure(Cabinet.problem("На телефоне нет приложения для этого действия.")));
            }
        });
    }

    private JSONObject notifications() throws Exception {
        // Recreates the channel and reschedules reminders before reading permission and delivery
        // status.
        Reminders.channel(this);
        Reminders.updateAsync(Cabinet.instance(this));
        return ok().put("notifications", Reminders.allowed(this))
                .put("delivery", Reminders.deliveryStatus(this));
    }

    private JSONObject install(JSONObject request) throws Exception {
        // Prepares the package and authorizes it before the installer intent is built.
        // startActivity is only posted to the UI thread, so ok is returned before the installer
        // opens, and a missing installer is ignored.
        AppUpdates.Prepared prepared = AppUpdates.prepare(this, request.getInt("code"),
                request.optBoolean("preview"));
        AppUpdates.authorizeInstall(this, prepared);
        AppUpdates.allowInstaller(prepared);
        Intent installer = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://" + AUTHORITY + "/" + prepared.file.getName()), UpdateFile.MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ui.execute(() -> {
            try {
                startActivity(installer);
            } catch (ActivityNotFoundException ignored) {
            }
        });
        return ok();
    }

    /**
     * The page's one entry point. Returns the call's number, or 0 when the call is not answered
     * because the WebView does not show the home page.
     */
    @JavascriptInterface
    public int call(String action, String argument) {
        // When the home page is not shown, the call gets 0 and nothing runs.
        if (!PackagedWeb.home(address)) return 0;
        // A call shows the page script is live, so events may now be delivered to it.
        ready = true;
        int id = calls.incrementAndGet();
        JSONObject a;
        try {
            // A null or empty argument becomes {}. Malformed JSON is still given a new id and
            // answered as a failure.
            a = argument == null || argument.isEmpty() ? new JSONObject() : new JSONObject(argument);
        } catch (Exception error) {
            reply(id, failure(error));
            return id;
        }
        // Each case picks its executor. Login, recovery, sync, tools and diagnostic sending use
        // Cabinet.NET; update actions use AppUpdates.WORK; photo display uses Cabinet.PHOTO;
        // opening screens uses ui; the rest use Cabinet.LOCAL.
        switch (action) {
            case "state": run(Cabinet.LOCAL, id, () -> Cabinet.instance(this).state()); break;
            case "login": run(Cabinet.NET, id, () -> {
                Cabinet cabinet = Cabinet.instance(this);
                return changeAccount(cabinet, () -> {
                    cabinet.login(a.getString("email"), a.getString("password"));
                    return null;
                });
            }); break;
            case "recover": run(Cabinet.NET, id, () -> Cabinet.instance(this).recover(
                    a.getString("email"), a.getString("code"), a.getString("password"))); break;
            case "logout": run(Cabinet.NET, id, () -> {
                Cabinet cabinet = Cabinet.instance(this);
                return changeAccount(cabinet, () -> {
                    cabinet.logout();
                    return null;
                });
            }); break;
            case "sync": run(Cabinet.NET, id, () -> {
                Cabinet.instance(this).sync();
                return ok();
            }); break;
            case "save": run(Cabinet.LOCAL, id, () -> ok().put("target", Cabinet.instance(this).save(a, null))); break;
            // No reply here; onActivityResult answers once the document picker returns.
            case "photo": waitFor(id, a, PHOTO, new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")); break;
            case "showPhoto": run(Cabinet.PHOTO, id, () -> Cabinet.instance(this).showPhoto(
                    a.getString("target"), a.optBoolean("maximum"))); break;
            case "deletePhoto": run(Cabinet.LOCAL, id, () -> {
                Cabinet.instance(this).deletePhoto(a);
                return ok();
            }); break;
            case "deleteDraft": run(Cabinet.LOCAL, id, () -> {
                Cabinet.instance(this).deleteDraft(a);
                return ok();
            }); break;
            case "saveEditor": run(Cabinet.LOCAL, id, () -> Cabinet.instance(this).saveEditor(
                    a.optJSONObject("editor"), Cabinet.str(a, "profileId"), Cabinet.str(a, "target"))); break;
            case "resolve": run(Cabinet.LOCAL, id, () -> {
                Cabinet.instance(this).resolve(a);
                return ok();
            }); break;
            case "brief": run(Cabinet.LOCAL, id, () -> {
                Cabinet.instance(this).setBrief(a);
                return ok();
            }); break;
            case "widgetNames": run(Cabinet.LOCAL, id, () -> widgetNames(Cabinet.instance(this), a)); break;
            case "automationState": run(Cabinet.LOCAL, id, () -> Cabinet.instance(this).automationState(a)); break;
            case "automationStorage": run(Cabinet.LOCAL, id, () -> Cabinet.instance(this).automationStorage(a)); break;
            case "automationSave": run(Cabinet.LOCAL, id, () -> Cabinet.instance(this).automationSave(a)); break;
            case "plans": run(Cabinet.NET, id, () -> AutomationTools.load(Cabinet.instance(this), a)); break;
            case "planSave": run(Cabinet.NET, id, () -> AutomationTools.save(Cabinet.instance(this), a)); break;
            case "voice": waitFor(id, a, VOICE, new Intent(this, VoiceNote.class)
                    .putExtra("profile", Cabinet.str(a, "profileId"))
                    .putExtra("meeting", Cabinet.str(a, "meetingId"))
                    .putExtra("hint", Cabinet.str(a, "hint"))); break;
            case "voiceOutcome": run(Cabinet.LOCAL, id, () -> ok().put("meeting",
                    Cabinet.instance(this).saveVoiceOutcome(a))); break;
            case "offlineTools": run(Cabinet.LOCAL, id, () -> OfflineTools.request(Cabinet.instance(this), a)); break;
            case "tool": run(Cabinet.NET, id, () -> {
                Cabinet cabinet = Cabinet.instance(this);
                return ToolApi.request(cabinet, ToolApi.account(cabinet, Cabinet.str(a, "profileId")),
                        a.getJSONObject("input"));
            }); break;
            case "toolPhoto": run(Cabinet.NET, id, () -> {
                Cabinet cabinet = Cabinet.instance(this);
                return ToolApi.photo(cabinet, ToolApi.account(cabinet, Cabinet.str(a, "profileId")),
                        a.getString("name"));
            }); break;
            // Runs on ui because startActivity must be called from the activity's thread.
            case "openTool": run(ui, id, () -> {
                startActivity(tool(Cabinet.str(a, "profileId"), Cabinet.str(a, "key"), a.optJSONObject("links")));
                return ok();
            }); break;
            case "openHandouts": run(ui, id, () -> {
                startActivity(new Intent(this, ModuleBrowser.class)
                        .putExtra("profile", Cabinet.str(a, "profileId")).putExtra("handouts", Cabinet.str(a, "id")));
                return ok();
            }); break;
            case "scan": waitFor(id, a, SCAN, new Intent(this, BarcodeCamera.class)); break;
            case "diagnostic": run(Cabinet.LOCAL, id, () -> {
                AssistantDiagnostics.record(Cabinet.instance(this), Cabinet.str(a, "profileId"), Cabinet.str(a, "code"));
                return ok();
            }); break;
            case "diagnosticsSend": run(Cabinet.NET, id, () -> AssistantDiagnostics.send(
                    Cabinet.instance(this), Cabinet.str(a, "profileId"))); break;
            case "notifications":
                // Below Android 13, or once the permission is granted, the status is read at once.
                // Otherwise the answer comes from onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) waitFor(id, a, NOTIFICATIONS, null);
                else run(Cabinet.LOCAL, id, this::notifications);
                break;
            case "testNotice": run(Cabinet.LOCAL, id, () -> {
                Reminders.test(Cabinet.instance(this), Cabinet.str(a, "profileId"));
                return ok();
            }); break;
            case "updateCheck": run(AppUpdates.WORK, id, () -> AppUpdates.check(this, a.optBoolean("force"))); break;
            case "updatePreview": run(AppUpdates.WORK, id, () -> AppUpdates.configurePreview(this, a.getBoolean("enabled"))); break;
            case "autoUpdate": run(AppUpdates.WORK, id, () -> {
                // Saves the setting, then runs an unforced check whose result becomes the reply.
                AutoUpdate.configure(this, a.getBoolean("enabled"));
                return AppUpdates.check(this, false);
            }); break;
            case "updateInstall": run(AppUpdates.WORK, id, () -> install(a)); break;
            // Unknown actions are answered with a failure right away, without going to an
            // executor.
            default: reply(id, failure(Cabinet.problem("Неизвестное действие")));
        }
        // The page matches the later reply(id, …) script to its request by this number.
        return id;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // The granted or denied results are not read. Whatever the user chose, the reply is the
        // current notification status.
        if (code != NOTIFICATIONS || waiting == 0) return;
        int id = waiting;
        waiting = 0;
        run(Cabinet.LOCAL, id, this::notifications);
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        int id = waiting;
        // waitingArgument is read together with waiting; both were set by the same waitFor.
        JSONObject request = waitingArgument;
        if (id == 0) return;
        waiting = 0;
        // given requires RESULT_OK and a result intent.
        boolean given = result == RESULT_OK && data != null;
        // The picked image is read and saved with the original request on Cabinet.PHOTO. If the
        // image has no URI, the call falls through to the cancelled reply.
        if (code == PHOTO && given && data.getData() != null) {
            Uri picked = data.getData();
            run(Cabinet.PHOTO, id, () -> ok().put("target", Cabinet.instance(this)
                    .save(request, PhotoImport.read(getContentResolver(), picked))));
        } else if (code == SCAN) {
            // Without a code the barcode tool opens for manual entry.
            run(ui, id, () -> {
                Intent open = tool(Cabinet.str(request, "profileId"), "barcode", request.optJSONObject("links"));
                if (given) open.putExtra("code", data.getStringExtra("code"));
                startActivity(open);
                return ok();
            });
        } else if (code == VOICE && given) {
            // Returns the confirmed text that VoiceNote put in the text extra.
            run(ui, id, () -> ok().put("text", data.getStringExtra("text")));
        } else {
            // Covers a cancelled picker, a voice screen closed without text, and any other code.
            // All of them reply {"ok":false,"cancelled":true}.
            run(ui, id, () -> new JSONObject().put("ok", false).put("cancelled", true));
        }
    }
}
