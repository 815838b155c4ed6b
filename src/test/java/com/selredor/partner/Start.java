/*
 * Launches the app under Robolectric against whatever server Alerts.ORIGIN names and lets it run
 * in real time for the given number of seconds, 35 by default. It then prints the visible views,
 * any showing dialog, the latest toast and the posted notifications. Last, it saves the window as
 * target/start.png. System properties choose the session cookie, the application extra and whether
 * a forced update check is requested.
 */
package com.selredor.partner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here: mvn test -Dtest=Start with -Dportal.session,
 * -Dapplication, -DcheckAppUpdate and -Dseconds. It does the system's and the user's part only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Sets up InitializationProvider by hand under its declared authority, so androidx.startup
    // initializers run as they would at process start.
    Robolectric.setupContentProvider(InitializationProvider.class,
        "com.selredor.partnerconnect.androidx-startup");
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    String session = System.getProperty("portal.session", "");
    // As the portal's sign-in page leaves it.
    if (!session.isEmpty()) {
      // When portal.session is empty, no cookie is set, so the app starts signed out.
      CookieManager.getInstance().setCookie(Alerts.ORIGIN,
          "glitz_admin_session=" + session + "; Path=/; HttpOnly; Secure; SameSite=Strict");
    }
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (!System.getProperty("application", "").isEmpty()) {
      launch.putExtra("application", System.getProperty("application"));
    }
    // Boolean.getBoolean is true only when the system property checkAppUpdate is set to "true".
    if (Boolean.getBoolean("checkAppUpdate")) launch.putExtra("checkAppUpdate", true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    // Each second, the loop first sleeps in real time so background threads and network calls can
    // progress. It then advances the paused main looper by one second, so posted tasks and timers
    // run.
    for (int second = 0; second < Integer.getInteger("seconds", 35); second++) {
      Thread.sleep(1000);
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
    System.out.println("== Screen");
    show(activity.getWindow().getDecorView());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " | "
          + shadowOf(dialog).getMessage());
    }
    if (ShadowToast.getLatestToast() != null) {
      System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
    System.out.println("== Notifications");
    for (Notification item : shadowOf(app.getSystemService(NotificationManager.class))
        .getAllNotifications()) {
      Intent open = shadowOf(item.contentIntent).getSavedIntent();
      System.out.println(item.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
          + item.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> " + open.getExtras());
    }
    View window = activity.getWindow().getDecorView();
    // NATIVE graphics mode makes draw produce real pixels. The size comes from the laid-out decor
    // view, and createBitmap throws if either side is zero.
    Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
        Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(picture));
    try (FileOutputStream file = new FileOutputStream("target/start.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, file);
    }
  }

  /**
   * Walks the tree depth first and skips invisible views along with their children. Buttons print
   * as TextViews under their own class name, a WebView prints only its last loaded URL, and other
   * leaf views print nothing.
   */
  private static void show(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof WebView) {
      System.out.println("Web page: " + shadowOf((WebView) view).getLastLoadedUrl());
    } else if (view instanceof TextView) {
      System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
          + (view.isEnabled() ? "" : " (disabled)"));
    } else if (view instanceof ViewGroup) {
      for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
        show(((ViewGroup) view).getChildAt(child));
      }
    }
  }
}
