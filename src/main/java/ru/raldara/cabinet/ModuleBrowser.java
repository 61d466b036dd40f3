/*
 * Shows one workspace tool in a WebView. First, a background check confirms that the stored
 * session belongs to the requested profile and email, and the tool URL is built from the intent
 * extras. start then configures the WebView, replaces all cookies with a session cookie scoped to
 * the base path, and only after that loads the page. Navigation and subresource requests are
 * filtered by origin and path, and user-tapped outside links go to other apps. Downloads go
 * through a create-document picker and are written either from a blob read by page script and
 * polled back, or from a direct HTTP fetch that carries the session cookie.
 */
package ru.raldara.cabinet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Opens one workspace tool in a WebView; the session is passed as an HttpOnly cookie, not in the URL. */
public final class ModuleBrowser extends Activity {
  /**
   * Byte cap for saved files: 24 * 1024 * 1024 = 25,165,824. It is checked against the listener's
   * announced length, inside the blob script, through MobileApi.read and again in store.
   */
  private static final int LIMIT = 24 * 1024 * 1024;
  /**
   * Parsed once; every origin and path check compares against its scheme, authority and path.
   */
  private final Uri base = Uri.parse(MobileApi.base());
  private String profile;
  private String session;
  private WebView web;
  private TextView status;
  /**
   * Pending file-chooser callback. It gets null when replaced, when the picker cannot start or on
   * destroy, and the picked URIs in onActivityResult.
   */
  private ValueCallback<Uri[]> chooser;
  /**
   * Describes the one save in progress; a non-null saveUrl makes the download listener ignore
   * further downloads until onActivityResult clears it.
   */
  private String saveUrl, saveMime;
  /**
   * Set first in onDestroy; background work and async WebView callbacks check it before touching
   * views or loading.
   */
  private boolean closed;

  /**
   * Same-origin test: scheme and authority must equal the base's, and the path is not looked at.
   */
  private boolean origin(Uri value) {
    return value != null && base.getScheme().equals(value.getScheme()) && base.getAuthority().equals(value.getAuthority());
  }

  /**
   * Adds a string-prefix test of the path against the base path, so same-origin URLs outside the
   * app's path are rejected.
   */
  private boolean allowed(Uri value) {
    return origin(value) && value.getPath() != null && value.getPath().startsWith(base.getPath());
  }

  /**
   * A blob URL is "blob:" followed by the creating page's URL; stripping those 5 characters and
   * checking the origin accepts only blobs made by the server's own pages.
   */
  private boolean blob(String value) {
    return value != null && value.startsWith("blob:") && origin(Uri.parse(value.substring(5)));
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    Button back = new Button(this);
    back.setText("‹  Вернуться в приложение");
    back.setOnClickListener(value -> finish());
    root.addView(back);
    status = new TextView(this);
    status.setPadding(20, 4, 20, 4);
    status.setText("Открываем инструмент…");
    root.addView(status);
    web = new WebView(this);
    root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    profile = getIntent().getStringExtra("profile");
    String module = getIntent().getStringExtra("key");
    String code = getIntent().getStringExtra("code");
    // The identity check and URL building run off the UI thread; results are posted back and
    // dropped if the screen has closed meanwhile.
    Cabinet.NET.execute(() -> {
      try {
        Cabinet cabinet = Cabinet.instance(this);
        JSONObject meta = cabinet.db.tx(cabinet::meta);
        cabinet.verifyProfile(meta, profile);
        if (!cabinet.connected() || meta.optBoolean("authRequired"))
          throw Cabinet.problem("Для этого действия войдите в кабинет и подключитесь к интернету.");
        // Kept in a field because start uses it for the cookie and the direct download fetch sends
        // it too.
        session = meta.getString("session");
        JSONObject who = MobileApi.json("GET", "workspace/api/identity", session, Cabinet.email(meta), null)
          .getJSONObject("who");
        // The server-reported account must match both the profile extra and the stored email,
        // case-insensitively, so a tool cannot open under another account.
        if (!profile.equals(who.optString("id")) || !Cabinet.email(meta).equalsIgnoreCase(who.optString("email")))
          throw Cabinet.problem("Откройте инструмент из текущего кабинета.");
        String handout = getIntent().getStringExtra("handouts");
        Uri.Builder builder = Uri.parse(MobileApi.base() + "workspace/modules/").buildUpon();
        if (handout != null) {
          // Both ids must be positive decimals without leading zeros, because they are
          // concatenated unencoded into the fragment below.
          if (!handout.matches("[1-9][0-9]{0,18}") || !profile.matches("[1-9][0-9]*"))
            throw Cabinet.problem("Откройте сохранённый контакт.");
          // Handout mode replaces the modules URL with the forms page, passing its action in the
          // fragment instead of query parameters.
          builder = Uri.parse(MobileApi.base() + "workspace/forms").buildUpon()
            .encodedFragment("action=open-client-materials&id=" + handout + "&account=" + profile);
        } else {
          // webKey throws for keys outside the allowlist, so an unknown tool ends in the catch and
          // only shows the error text.
          builder.appendQueryParameter("module", ModuleCatalog.webKey(module));
          Bundle context = getIntent().getBundleExtra("context");
          if (context != null) for (String key : context.keySet())
            builder.appendQueryParameter(key, context.getString(key));
          if ("barcode".equals(module) && code != null && !code.isEmpty())
            builder.appendQueryParameter("code", code);
        }
        String url = builder.build().toString();
        // start configures the WebView, so it must run on the UI thread.
        runOnUiThread(() -> { if (!closed) start(url); });
      } catch (Exception error) {
        runOnUiThread(() -> { if (!closed) status.setText(Cabinet.message(error)); });
      }
    });
  }

  private void start(String url) {
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSavePassword(false);
    settings.setSaveFormData(false);

    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    // Third-party cookies are refused so embedded content from other sites gets no cookies.
    cookies.setAcceptThirdPartyCookies(web, false);
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri target = request.getUrl();
        if (allowed(target)) {
          // Inside the allowed path, subframes load freely, but the main frame may only go under
          // base path + "workspace/"; other app pages are blocked, with a hint only when the user
          // tapped.
          if (!request.isForMainFrame() || target.getPath().startsWith(base.getPath() + "workspace/")) return false;
          if (request.hasGesture()) status.setText("Для действий с аккаунтом вернитесь в приложение.");
          return true;
        }
        // Only a tap in the main frame may hand a link to another app.
        boolean user = request.isForMainFrame() && request.hasGesture();
        // A webcal link is accepted only if, with its scheme swapped to the base scheme, it would
        // pass allowed, meaning a calendar feed from the server itself.
        if (user && "webcal".equals(target.getScheme()) &&
          allowed(target.buildUpon().scheme(base.getScheme()).build())) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, target)); }
          catch (ActivityNotFoundException error) {
            status.setText("Скопируйте адрес и добавьте подписку в календаре телефона.");
          }
        } else if (user && ("https".equals(target.getScheme()) || "mailto".equals(target.getScheme()) || "tel".equals(target.getScheme()))) {
          // Every branch returns true, so the WebView never loads a non-allowed URL itself; a
          // failed external launch is ignored.
          try { startActivity(new Intent(Intent.ACTION_VIEW, target)); } catch (Exception ignored) { }
        }
        return true;
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri target = request.getUrl();
        // Null lets the request proceed; anything else, for example a third-party script, gets an
        // empty 0-byte text response.
        return allowed(target) || blob(target.toString()) || "data".equals(target.getScheme()) ? null :
          new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
      }
      @Override public void onPageStarted(WebView view, String address, Bitmap icon) {
        // Each load starts without the mark, so only its own failure keeps the message.
        view.setTag(null);
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
          // Marks a failed main-frame load so onPageFinished leaves the error message in place.
          web.setTag(Boolean.FALSE);
          status.setText("Инструмент не загрузился. Проверьте соединение и откройте его снова.");
        }
      }
      @Override public void onPageFinished(WebView view, String address) {
        if (!allowed(Uri.parse(address))) return;
        // The identity comparison works because setTag stored the Boolean.FALSE constant itself.
        if (view.getTag() != Boolean.FALSE && view.getProgress() == 100) status.setText("");
        // The script runs once per page, guarded by a window flag. It delays URL.revokeObjectURL
        // by 120000 ms so blob URLs stay fetchable while the save picker is open, and it records
        // the download attribute of the last clicked a[download] link.
        web.evaluateJavascript("if(!window.__cabinetFileLinks){window.__cabinetFileLinks=true;" +
          "const revoke=URL.revokeObjectURL.bind(URL);URL.revokeObjectURL=u=>setTimeout(()=>revoke(u),120000);" +
          "document.addEventListener('click',e=>{let a=e.target.closest?.('a[download]');if(a)window.__cabinetDownloadName=a.download;},true);}", null);
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // An older pending callback is answered with null before being replaced.
        if (chooser != null) chooser.onReceiveValue(null);
        chooser = callback;
        String[] types = params.getAcceptTypes();
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        // A MIME filter is passed only when the first accept type is non-empty; otherwise the
        // picker offers any type.
        if (types.length > 0 && !types[0].isEmpty()) open.putExtra(Intent.EXTRA_MIME_TYPES, types);
        open.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        try { startActivityForResult(open, 1); }
        catch (Exception error) { chooser = null; callback.onReceiveValue(null); }
        return true;
      }
    });
    web.setDownloadListener((address, agent, disposition, type, length) -> {
      // Ignored while another save is pending, for URLs that are neither own-origin blobs nor
      // allowed, or when the announced length exceeds LIMIT.
      if (saveUrl != null || (!blob(address) && !allowed(Uri.parse(address))) || length > LIMIT) return;
      saveUrl = address;
      saveMime = type == null || type.isEmpty() ? "application/octet-stream" : type;
      String suggested = URLUtil.guessFileName(address, disposition, saveMime);
      web.evaluateJavascript("window.__cabinetDownloadName||''", saved -> {
        String name = suggested;
        try {
          // The script result arrives as a JSON literal such as "\"report.pdf\"", which the
          // tokenizer unquotes. A non-string, empty or 200+ character value keeps the URLUtil
          // guess.
          String value = (String) new JSONTokener(saved).nextValue();
          if (!value.isEmpty() && value.length() < 200) name = value;
        } catch (Exception ignored) { }
        try {
          startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType(saveMime)
            .putExtra(Intent.EXTRA_TITLE, name), 2);
        } catch (Exception error) { saveUrl = null; status.setText("Не удалось открыть выбор файла."); }
      });
    });
    // Stored page data for the origin is deleted before loading so nothing from an earlier visit
    // carries over.
    String origin = base.getScheme() + "://" + base.getAuthority();
    WebStorage.getInstance().deleteOrigin(origin);
    // Ordering matters: the cookie is set only after every cookie is removed, and the page loads
    // only after the set is confirmed, so the first request always carries the session.
    cookies.removeAllCookies(ignored -> {
      if (closed) return;
      // The cookie is limited to the base path and is HttpOnly, so page script cannot read it; it
      // is Secure only when the base is https.
      String cookie = "beauty_session=" + session + "; Path=" + base.getPath() +
        "; HttpOnly; SameSite=Strict" + ("https".equals(base.getScheme()) ? "; Secure" : "");
      cookies.setCookie(base.toString(), cookie, set -> {
        if (closed || !Boolean.TRUE.equals(set)) {
          if (!closed) status.setText("Не удалось открыть сеанс кабинета.");
          return;
        }
        web.loadUrl(url);
      });
    });
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // Request code 1 is the file chooser. Only content URIs are kept; ClipData holds multi-select
    // results and getData a single pick. An empty selection is reported as null, which is a
    // cancel.
    if (code == 1 && chooser != null) {
      List<Uri> selected = new ArrayList<>();
      if (result == RESULT_OK && data != null) {
        if (data.getClipData() != null) {
          for (int i = 0; i < data.getClipData().getItemCount(); i++) {
            Uri uri = data.getClipData().getItemAt(i).getUri();
            if (uri != null && "content".equals(uri.getScheme())) selected.add(uri);
          }
        } else if (data.getData() != null && "content".equals(data.getData().getScheme()))
          selected.add(data.getData());
      }
      chooser.onReceiveValue(selected.isEmpty() ? null : selected.toArray(new Uri[0]));
      chooser = null;
      return;
    }
    if (code != 2) return;
    String address = saveUrl;
    // Cleared before any check, so whatever the outcome a new download can start.
    saveUrl = null;
    if (result != RESULT_OK || data == null || data.getData() == null ||
      !"content".equals(data.getData().getScheme()) || address == null) return;
    Uri destination = data.getData();
    if (blob(address)) {
      // A blob is only readable inside the page. The script fetches it, rejects anything over
      // LIMIT, and leaves a data URL in window.__cabinetExport, false on failure and null while
      // still pending.
      String script = "window.__cabinetExport=null;(async()=>{try{const b=await(await fetch(" +
        JSONObject.quote(address) + ")).blob();if(b.size>" + LIMIT +
        ")throw 0;const r=new FileReader();r.onload=()=>window.__cabinetExport=r.result;" +
        "r.onerror=()=>window.__cabinetExport=false;r.readAsDataURL(b);}catch(e){window.__cabinetExport=false;}})();";
      web.evaluateJavascript(script, null);
      pollBlob(destination, 0);
      return;
    }
    // Non-blob downloads are fetched directly with the session cookie and without following
    // redirects; any status other than 200 counts as failure.
    Cabinet.PHOTO.execute(() -> {
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Cookie", "beauty_session=" + session);
        try {
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
          try (InputStream source = connection.getInputStream()) {
            store(destination, MobileApi.read(source, LIMIT));
          }
        } finally { connection.disconnect(); }
      } catch (Exception error) { failed(); }
    });
  }

  /**
   * Polls every 150 ms while the value is JSON null, for at most 120 retries, about 18 s. After
   * that, or on false or any value without ";base64,", failed reports the error. The text after
   * that 8-character marker is decoded and written on the PHOTO thread, and the page variable is
   * cleared first.
   */
  private void pollBlob(Uri destination, int attempt) {
    if (closed) return;
    web.evaluateJavascript("window.__cabinetExport", value -> {
      if ("null".equals(value) && attempt < 120) {
        web.postDelayed(() -> pollBlob(destination, attempt + 1), 150);
        return;
      }
      try {
        String data = (String) new JSONTokener(value).nextValue();
        int marker = data.indexOf(";base64,");
        if (marker < 0) throw new IOException();
        web.evaluateJavascript("window.__cabinetExport=null", null);
        Cabinet.PHOTO.execute(() -> {
          try { store(destination, Base64.decode(data.substring(marker + 8), Base64.DEFAULT)); }
          catch (Exception error) { failed(); }
        });
      } catch (Exception error) { failed(); }
    });
  }

  private void store(Uri destination, byte[] content) throws IOException {
    if (content.length > LIMIT) throw new IOException();
    // Mode "wt" truncates whatever the chosen document held before writing.
    try (OutputStream output = getContentResolver().openOutputStream(destination, "wt")) {
      if (output == null) throw new IOException();
      output.write(content);
    }
    runOnUiThread(() -> { if (!closed) status.setText("Файл сохранён."); });
  }

  private void failed() { runOnUiThread(() -> { if (!closed) status.setText("Не удалось сохранить файл."); }); }
  @Override public void onBackPressed() {
    // Back first walks the WebView history, and closes the screen only when none is left.
    if (web.canGoBack()) web.goBack();
    else finish();
  }

  @Override public void onDestroy() {
    // Set first so pending callbacks and polls stop touching the destroyed WebView.
    closed = true;
    if (chooser != null) chooser.onReceiveValue(null);
    if (web != null) {
      web.stopLoading();
      web.clearHistory();
      web.clearCache(true);
      web.destroy();
    }
    // All cookies and the origin's storage are removed, so the session cookie does not outlive
    // this screen.
    CookieManager.getInstance().removeAllCookies(null);
    WebStorage.getInstance().deleteOrigin(base.getScheme() + "://" + base.getAuthority());
    super.onDestroy();
  }
}
