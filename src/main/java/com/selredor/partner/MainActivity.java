/*
 * Hosts the portal in a single WebView beneath a toolbar that this activity builds in code, with
 * Refresh, Notifications and, for the admin audience, Sign Out. Navigation stays in the WebView
 * only for https on the portal host. Other links go to external apps, and downloads from the
 * portal host go through DownloadManager with the session cookie. A single-thread executor runs
 * the 30-second alert poll, the logout request and update checks, and each posts its UI changes
 * back through runOnUiThread. Back presses first go to the page as a cancelable DOM event, and the
 * code falls back to WebView history or a close prompt.
 */
package com.selredor.partner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Same origin as Alerts.ORIGIN; cookies are read for it so the background requests carry the
   * WebView session.
   */
  private static final String ORIGIN = "https://app.portal.example";
  private static final int FILE_CHOOSER = 7;
  private static final int NOTIFICATION_PERMISSION = 8;
  private WebView web;
  private Button signOut;
  /**
   * Set after sign-out so that the next load of the start path clears history, and Back cannot
   * return to pages viewed before signing out.
   */
  private boolean clearSignedInHistory = false;
  /**
   * Pending file-chooser callback from the WebView; each one must be answered exactly once, with
   * null on cancel.
   */
  private ValueCallback<Uri[]> chooser;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * One thread, so alert syncs, the logout request and update checks run one after another and
   * never at the same time.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Re-posts itself on the main handler every 30 seconds and hands each sync to the executor.
   * onResume starts it, and onPause and onDestroy remove it.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      executor.execute(() -> {
        try { Alerts.sync(getApplicationContext()); } catch (Exception ignored) { }
      });
      handler.postDelayed(this, 30000);
    }
  };
  /**
   * Read and written only on the UI thread, so no second update check starts while one is in
   * flight.
   */
  private boolean updateChecking = false;
  /**
   * Ignores further Back presses until the pending JavaScript result has been handled.
   */
  private boolean backPending = false;

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  public void onCreate(Bundle state) {
    super.onCreate(state);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xfff8f7f5);

    // Pad the content so system bars and the keyboard do not cover it
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        v.setPadding(
            insets.getSystemWindowInsetLeft(),
            insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom());
      }
      // The insets are returned unconsumed, so child views still receive them.
      return insets;
    });

    LinearLayout toolbar = new LinearLayout(this);
    Button refresh = new Button(this);
    refresh.setText("Refresh");
    Button notifications = new Button(this);
    notifications.setText("Notifications");
    // Converts 52dp to pixels: at 480 dpi, 480 × 52 / 160 = 156 px. Width 0 with weight 1 gives
    // each button an equal share.
    toolbar.addView(refresh, new LinearLayout.LayoutParams(
        0, getResources().getDisplayMetrics().densityDpi * 52 / DisplayMetrics.DENSITY_DEFAULT, 1));
    toolbar.addView(notifications, new LinearLayout.LayoutParams(
        0, getResources().getDisplayMetrics().densityDpi * 52 / DisplayMetrics.DENSITY_DEFAULT, 1));
    root.addView(toolbar);

    // The button exists only for the admin audience; otherwise signOut stays null, which
    // onPageFinished checks.
    if (BuildConfig.APP_AUDIENCE.equals("admin")) {
      signOut = new Button(this);
      signOut.setText("Sign Out");
      signOut.setContentDescription("Sign out of Northwind Portal");
      toolbar.addView(signOut, new LinearLayout.LayoutParams(
          0, getResources().getDisplayMetrics().densityDpi * 52 / DisplayMetrics.DENSITY_DEFAULT, 1));
      signOut.setOnClickListener(clicked -> new AlertDialog.Builder(this)
          .setTitle("Sign out?")
          .setMessage("You will return to the staff login page.")
          .setNegativeButton("Cancel", null)
          .setPositiveButton("Sign Out", (dialog, which) -> signOut())
          .show());
    }

    TextView tagline = new TextView(this);
    tagline.setText(R.string.app_tagline);
    tagline.setTextSize(14);
    tagline.setTextColor(0xffa30d18);
    tagline.setGravity(Gravity.CENTER);
    // Converts 8dp to pixels with the display's density factor.
    int padding = (int) (8 * getResources().getDisplayMetrics().density);
    tagline.setPadding(padding, padding, padding, padding);
    root.addView(tagline, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    web = new WebView(this);
    root.addView(web, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);

    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setWebViewClient(new WebViewClient() {
      // Only https on the portal host loads in the WebView; http on that same host goes outside.
      // Listed schemes open an external app, any other scheme is dropped, and the WebView never
      // loads these itself.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if ("https".equals(uri.getScheme()) && "app.portal.example".equals(uri.getHost())) {
          return false;
        }
        if (Arrays.asList("https", "http", "tel", "mailto").contains(uri.getScheme())) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
          catch (ActivityNotFoundException ignored) {
            Toast.makeText(MainActivity.this, "No app available to open this link",
                Toast.LENGTH_LONG).show();
          }
        }
        return true;
      }
      @Override public void onPageFinished(WebView view, String url) {
        // Flushing writes the session cookie to storage so that the background sync can read it.
        CookieManager.getInstance().flush();
        if (signOut != null) {
          // The button is hidden when the path is exactly "/admin" and shown on every other path.
          boolean signedIn = "/admin".equals(Uri.parse(url).getPath());
          signOut.setVisibility(signedIn ? View.GONE : View.VISIBLE);
          // Clears history once, on the first arrival at that path after a sign-out.
          if (signedIn && clearSignedInHistory) {
            view.clearHistory();
            clearSignedInHistory = false;
          }
        }
        Push.initialize(MainActivity.this);
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request,
          WebResourceError error) {
        // Only failures of the main document show a message; failed subresources are ignored.
        if (request.isForMainFrame()) {
          Toast.makeText(MainActivity.this,
              "Connection unavailable. Reconnect and tap Refresh.", Toast.LENGTH_LONG).show();
        }
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // An earlier unanswered callback is answered with null before being replaced, because the
        // WebView expects each callback to be answered.
        if (chooser != null) chooser.onReceiveValue(null);
        chooser = callback;
        try {
          Intent intent = params.createIntent();
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          startActivityForResult(intent, FILE_CHOOSER);
        } catch (Exception error) {
          chooser.onReceiveValue(null);
          chooser = null;
          Toast.makeText(MainActivity.this, "No file picker available",
              Toast.LENGTH_LONG).show();
        }
        // Returning true tells the WebView this code owns the callback, including on the failure
        // path.
        return true;
      }
    });
    web.setDownloadListener((url, agent, disposition, mime, length) -> {
      Uri uri = Uri.parse(url);
      // Downloads from any other scheme or host are silently ignored.
      if (!"https".equals(uri.getScheme()) || !"app.portal.example".equals(uri.getHost())) return;
      try {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // DownloadManager runs outside the WebView's cookie store, so the session cookie is passed
        // in as a header.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) request.addRequestHeader("Cookie", cookie);
        request.setMimeType(mime);
        request.setTitle(URLUtil.guessFileName(url, disposition, mime));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The app-specific external directory needs no storage permission; the file name is
        // guessed from the URL, content disposition and MIME type.
        request.setDestinationInExternalFilesDir(this,
            Environment.DIRECTORY_DOWNLOADS,
            URLUtil.guessFileName(url, disposition, mime));
        getSystemService(DownloadManager.class).enqueue(request);
        Toast.makeText(this, "Download started", Toast.LENGTH_SHORT).show();
      } catch (Exception error) {
        Toast.makeText(this, "Unable to download. Please retry.",
            Toast.LENGTH_LONG).show();
      }
    });
    refresh.setOnClickListener(clicked -> web.reload());
    notifications.setOnClickListener(clicked -> notificationSettings());
    // Scheduling on every create is harmless because the unique work uses KEEP.
    Alerts.schedule(this);
    Updates.schedule(this);
    Push.initialize(this);
    // A fresh start loads the page the intent asks for; after recreation, the saved WebView
    // history is restored instead.
    if (state == null) openIntent(getIntent());
    else web.restoreState(state);
    // On API 33 and later, Back goes through the dispatcher; older versions reach navigateBack
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
    }
  }

  /**
   * The cookie is read on the UI thread before the work moves to the executor. Any non-200
   * response or exception re-enables the button and shows an error, and local state is cleared
   * only after the server confirms the logout.
   */
  private void signOut() {
    signOut.setEnabled(false);
    signOut.setText("Signing out…");
    String cookie = CookieManager.getInstance().getCookie(ORIGIN);
    executor.execute(() -> {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(
            ORIGIN + "/api/onboarding/admin-auth/logout").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Origin", ORIGIN);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setInstanceFollowRedirects(false);
        int status = connection.getResponseCode();
        if (status != 200) throw new IOException("Sign out failed");
        // Max-Age=0 expires the session cookie. The remaining cleanup runs in setCookie's
        // callback, which arrives on this same UI thread once the cookie is set.
        runOnUiThread(() -> CookieManager.getInstance().setCookie(ORIGIN,
            "glitz_admin_session=; Path=/; HttpOnly; Secure; SameSite=Strict; Max-Age=0",
            cleared -> {
              CookieManager.getInstance().flush();
              getSharedPreferences("push", MODE_PRIVATE).edit()
                  .remove("registration").putString("status",
                      "Sign in to enable notifications").apply();
              // Removing the stored user and cursor makes the next sync re-baseline instead of
              // showing old events.
              getSharedPreferences("alerts", MODE_PRIVATE).edit().clear().apply();
              Alerts.clearApplicationNotifications(this);
              clearSignedInHistory = true;
              web.stopLoading();
              web.clearCache(true);
              web.loadUrl(ORIGIN + BuildConfig.START_PATH);
              signOut.setEnabled(true);
              signOut.setText("Sign Out");
            }));
      } catch (Exception error) {
        runOnUiThread(() -> {
          signOut.setEnabled(true);
          signOut.setText("Sign Out");
          Toast.makeText(this,
              "Unable to sign out. Check your connection and try again.",
              Toast.LENGTH_LONG).show();
        });
      } finally {
        // Runs on both success and failure paths, so the connection is always released.
        if (connection != null) connection.disconnect();
      }
    });
  }

  /**
   * An application extra that fails the pattern is ignored. "GLZ-PARTNER-12345678-9" loads
   * "/?application=GLZ-PARTNER-12345678-9", and anything else loads the start path.
   */
  private void openIntent(Intent intent) {
    String applicationId = intent.getStringExtra("application");
    String target = ORIGIN + (applicationId != null
        && applicationId.matches("GLZ-PARTNER-[0-9]{8}-[0-9]+")
        ? "/?application=" + applicationId : BuildConfig.START_PATH);
    web.loadUrl(target);
  }

  private void notificationSettings() {
    SharedPreferences preferences = getSharedPreferences("push", MODE_PRIVATE);
    // The status text comes from the "push" preferences, which sign-out also rewrites.
    String status = preferences.getString("status", "Waiting for notification registration");
    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.app_name) + " notifications")
        .setMessage(
            "Receive application updates and messages through Firebase instant push. "
                + "Android battery settings and Do Not Disturb can delay or hide pop-ups. "
                + "Keep your session signed in.\n\n" + status)
        .setPositiveButton("Enable alerts", (dialog, which) -> {
          // On API 33 and later, the permission is requested when alerts are not allowed;
          // otherwise the user is sent to this app's channel settings.
          if (Build.VERSION.SDK_INT >= 33 && !Alerts.allowed(this)) {
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                NOTIFICATION_PERMISSION);
          } else {
            startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, Alerts.CHANNEL));
          }
        })
        .setNeutralButton("Test pop-up", (dialog, which) -> {
          if (!Alerts.allowed(this)) {
            Toast.makeText(this, "Enable notifications first", Toast.LENGTH_LONG).show();
          } else {
            // An empty application id adds no extra, and the fixed id "local-test" makes repeated
            // tests replace one another.
            Alerts.show(this, "local-test", "",
                "Test notification — " + getString(R.string.app_name)
                    + " alerts are enabled");
          }
        })
        .setNegativeButton("Close", null)
        .show();
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // Push is initialized again after the user answers, whether or not permission was granted.
    if (requestCode == NOTIFICATION_PERMISSION) Push.initialize(this);
  }
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes onResume, which follows, read this intent; removing the update flag first
    // stops onResume from forcing a second check.
    setIntent(intent);
    if (intent.getBooleanExtra("checkAppUpdate", false)) {
      intent.removeExtra("checkAppUpdate");
      checkAppUpdate(true);
    } else {
      openIntent(intent);
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == FILE_CHOOSER && chooser != null) {
      // parseResult turns a cancelled pick into null, which completes the callback.
      chooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
      chooser = null;
    }
  }
  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Saves the WebView's back and forward list so onCreate can restore it.
    web.saveState(state);
  }
  @Override protected void onResume() {
    super.onResume();
    Push.initialize(this);
    // Posting poll at once runs a sync now and then every 30 seconds while the activity stays
    // resumed.
    handler.post(poll);
    boolean forceUpdate = getIntent().getBooleanExtra("checkAppUpdate", false);
    // The flag is removed so later resumes do not force the check again.
    getIntent().removeExtra("checkAppUpdate");
    checkAppUpdate(forceUpdate);
  }
  @Override protected void onPause() {
    handler.removeCallbacks(poll);
    CookieManager.getInstance().flush();
    super.onPause();
  }
  @Override protected void onDestroy() {
    handler.removeCallbacks(poll);
    executor.shutdown();
    // A pending file chooser is answered before the WebView is destroyed.
    if (chooser != null) chooser.onReceiveValue(null);
    web.destroy();
    super.onDestroy();
  }

  private void checkAppUpdate(boolean force) {
    if (updateChecking) return;
    updateChecking = true;
    // Updates.check runs off the UI thread and prompt runs back on it. The flag is reset on both
    // success and failure, and a failed check shows no prompt.
    executor.execute(() -> {
      try {
        JSONObject update = Updates.check(getApplicationContext(), force);
        runOnUiThread(() -> {
          updateChecking = false;
          Updates.prompt(this, update, force);
        });
      } catch (Exception ignored) {
        runOnUiThread(() -> updateChecking = false);
      }
    });
  }

  @SuppressWarnings("deprecation")
  private void navigateBack() {
    if (backPending) return;
    backPending = true;
    // Dispatches a cancelable "glitz-app-back" event. The page can cancel it to get "handled", or
    // set detail.root to get "root"; otherwise the result is "history".
    web.evaluateJavascript("(function(){var e=new CustomEvent('glitz-app-back',"
        + "{cancelable:true,detail:{root:false}});return !window.dispatchEvent(e)"
        + "?'handled':e.detail.root?'root':'history';})()", result -> {
      backPending = false;
      // evaluateJavascript returns JSON, so string results arrive wrapped in quotes.
      if ("\"handled\"".equals(result)) return;
      // A root answer, or no WebView history, asks before finishing; otherwise the WebView goes
      // back one page.
      if ("\"root\"".equals(result) || !web.canGoBack()) {
        new AlertDialog.Builder(this)
            .setTitle("Close " + getString(R.string.app_name) + "?")
            .setMessage("You can reopen the app to continue.")
            .setNegativeButton("Stay", null)
            .setPositiveButton("Close", (dialog, which) -> finish())
            .show();
      } else {
        web.goBack();
      }
    });
  }
  /**
   * Before API 33, Back arrives here and follows the same path as the dispatcher callback.
   */
  @Override @Deprecated public void onBackPressed() { navigateBack(); }
}
