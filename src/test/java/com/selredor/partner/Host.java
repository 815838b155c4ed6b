/*
 * Shared base for the Robolectric tests. Before each test it installs the WorkManager test driver,
 * clears Firebase instances and rewrites DATA. Because started is static, the local portal server
 * is started on DATA only once per JVM. The helpers set the session cookie, launch MainActivity,
 * run periodic work on demand and wait for background work.
 */
package com.selredor.partner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.FirebaseApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the system, the user and the portal stand-in do around the app in the tests. */
public abstract class Host {
  /**
   * The JSON file that portal.Portal serves from. Tests rewrite it to change what the portal
   * answers between steps.
   */
  static final Path DATA = Path.of("target/portal-test.json");
  private static boolean started;
  Context context;

  @Before public void host() throws Exception {
    context = RuntimeEnvironment.getApplication();
    WorkManagerTestInitHelper.initializeTestWorkManager(context);
    // Clearing Firebase instances lets Push.preferences initialize Firebase again for each test's
    // new application.
    FirebaseApp.clearInstancesForTest();
    // Resets to version 7 with no events before the first server start, so the server never reads
    // stale or broken data from an earlier run.
    portal(7);
    if (!started) portal.Portal.start(DATA);
    started = true;
  }

  /** Writes the stand-in's data: the session "s1" of user u1 (and "s2" of u2), these events. */
  static void portal(int versionCode, String... events) throws Exception {
    Files.writeString(DATA, "{\"sessions\":{\"s1\":\"u1\",\"s2\":\"u2\"},\"events\":["
        + String.join(",", events)
        + "],\"versions\":{\"admin\":{\"versionCode\":" + versionCode
        + ",\"versionName\":\"2." + versionCode + "\",\"url\":\"https://app.portal.example/app.apk\"}}}");
  }

  static String event(String user, String application, String action) {
    return "{\"user\":\"" + user + "\",\"application_id\":\"" + application
        + "\",\"action\":\"" + action + "\"}";
  }

  void signIn(String session) {
    // Grants the notification permission, so alerts can be posted once a session exists.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    CookieManager.getInstance().setCookie(Alerts.ORIGIN, "glitz_admin_session=" + session);
  }

  List<Notification> notifications() {
    return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  /** Starts the app from its launcher intent, with extras as a notification would add them. */
  ActivityController<MainActivity> launch(Intent extras) {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    return Robolectric.buildActivity(MainActivity.class, intent.putExtras(extras)).setup();
  }

  /** Runs the app's scheduled periodic work of that name once, as WorkManager would. */
  WorkInfo runWork(String name) throws Exception {
    WorkManager work = WorkManager.getInstance(context);
    UUID id = work.getWorkInfosForUniqueWork(name).get().get(0).getId();
    WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(id);
    WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(id);
    return work.getWorkInfoById(id).get();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the app's executor and the main looper run until the condition holds. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int wait = 0; wait < 500; wait++) {
      idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(10);
    }
  }
}
