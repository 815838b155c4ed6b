/*
 * Sends the portal's application updates as Android notifications, from a periodic background
 * worker and from callers that invoke sync directly. schedule creates the notification channel and
 * queues a 15-minute network-bound job, whose AlertWorker calls Push.register and then sync. sync
 * sends the stored WebView session cookie to the notifications endpoint, asks for events after a
 * saved cursor, and posts one notification per application. The user id and cursor live in the
 * "alerts" preferences, and sync is synchronized so that overlapping callers cannot interleave
 * their reads and writes of that cursor.
 */
package com.selredor.partner;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Alerts {
  /**
   * Channel id that notifications are posted on; clearApplicationNotifications filters active
   * notifications by it, and MainActivity opens this channel's system settings with it.
   */
  public static final String CHANNEL = "glitz_partner_updates_v1";
  public static final String ORIGIN = "https://app.portal.example";

  /**
   * Android allows creating a channel that already exists, and it keeps the user's own importance
   * choice, so this runs on every schedule call.
   */
  public static void channel(Context context) {
    NotificationChannel channel = new NotificationChannel(
        CHANNEL,
        "Application updates",
        NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Application status and message alerts");
    channel.enableVibration(true);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  /**
   * Cancels by tag plus id because that pair identifies a posted notification; show posts with no
   * tag and id.hashCode(), so every alert from this class matches here.
   */
  public static void clearApplicationNotifications(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    for (StatusBarNotification item : manager.getActiveNotifications()) {
      if (CHANNEL.equals(item.getNotification().getChannelId())) {
        manager.cancel(item.getTag(), item.getId());
      }
    }
  }

  /**
   * The channel is created first so the worker never posts to a missing channel; 15 minutes is the
   * shortest period WorkManager accepts.
   */
  public static void schedule(Context context) {
    channel(context);
    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
    PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
        AlertWorker.class,
        15,
        TimeUnit.MINUTES
    ).setConstraints(constraints).build();
    // KEEP leaves an already-queued job untouched, so calling this on every activity start neither
    // duplicates the job nor restarts its period.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        "partner-alerts",
        ExistingPeriodicWorkPolicy.KEEP,
        work
    );
  }

  /**
   * Both the app-level notification toggle and, on API 33 and later, the runtime
   * POST_NOTIFICATIONS grant must be on.
   */
  public static boolean allowed(Context context) {
    return context.getSystemService(NotificationManager.class).areNotificationsEnabled()
        && (Build.VERSION.SDK_INT < 33
            || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
  }

  /**
   * The id sets both the notification id and the PendingIntent request code through hashCode, so a
   * new alert for the same id replaces the earlier one, and FLAG_UPDATE_CURRENT refreshes the
   * intent extras.
   */
  public static void show(Context context, String id, String applicationId, String action) {
    if (!allowed(context)) return;
    Intent open = new Intent(context, MainActivity.class).setFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
    );
    // String.matches must cover the whole string, so only a full id such as
    // "GLZ-PARTNER-12345678-9" becomes the extra; an empty id opens the activity with no extra.
    if (applicationId.matches("GLZ-PARTNER-[0-9]{8}-[0-9]+")) {
      open.putExtra("application", applicationId);
    }
    PendingIntent pending = PendingIntent.getActivity(
        context, id.hashCode(), open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    Notification notification = new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(action)
        .setStyle(new NotificationCompat.BigTextStyle()
            .bigText(action + " · " + applicationId))
        .setContentIntent(pending)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .build();
    context.getSystemService(NotificationManager.class)
        .notify(id.hashCode(), notification);
  }

  /**
   * A null response (401 or 403) means no valid session, so the stored user and cursor are wiped.
   * A user id that differs from the saved one, including the empty default on first run,
   * re-baselines without showing anything, so past events are never replayed as new. The cursor
   * advances only after every notification has been posted; a JSON error before that leaves it
   * unchanged for the next run.
   */
  public static synchronized void sync(Context context) throws Exception {
    if (!allowed(context)) return;
    String cookie = CookieManager.getInstance().getCookie(ORIGIN);
    if (cookie == null) return;
    SharedPreferences preferences = context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
    String savedUser = preferences.getString("user", "");
    long cursor = preferences.getLong("cursor", -1);
    // A negative cursor means none is stored, so the request carries no "after" query.
    JSONObject response = get(cookie, cursor < 0 ? "" : "?after=" + cursor);
    if (response == null) {
      preferences.edit().clear().apply();
      clearApplicationNotifications(context);
      return;
    }
    String userId = response.getString("userId");
    if (!userId.equals(savedUser)) {
      clearApplicationNotifications(context);
      // The baseline is fetched with no query so that its cursor marks the newest event for this
      // user.
      JSONObject baseline = get(cookie, "");
      if (baseline == null) return;
      preferences.edit().putString("user", userId).putLong("cursor", baseline.getLong("cursor")).apply();
      return;
    }
    JSONArray events = response.getJSONArray("events");
    // LinkedHashMap keeps each application at its first position while later events overwrite its
    // value. Events A1, B1, A2 give A with A2's action and "(2 updates)", then B.
    LinkedHashMap<String, JSONObject> latest = new LinkedHashMap<>();
    HashMap<String, Integer> counts = new HashMap<>();
    for (int index = 0; index < events.length(); index++) {
      JSONObject event = events.getJSONObject(index);
      String applicationId = event.getString("application_id");
      latest.put(applicationId, event);
      counts.put(applicationId, counts.getOrDefault(applicationId, 0) + 1);
    }
    for (String applicationId : latest.keySet()) {
      int updates = counts.get(applicationId);
      show(context, applicationId, applicationId,
          latest.get(applicationId).getString("action")
              + (updates > 1 ? " (" + updates + " updates)" : ""));
    }
    preferences.edit().putLong("cursor", response.getLong("cursor")).apply();
  }

  /**
   * Returns null on 401 or 403, throws on any other non-200 status, and otherwise parses the body
   * as JSON. With redirects off, a 3xx status counts as a failure.
   */
  private static JSONObject get(String cookie, String query) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(
        ORIGIN + "/api/onboarding/notifications" + query
    ).openConnection();
    connection.setRequestProperty("Cookie", cookie);
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(12000);
    connection.setInstanceFollowRedirects(false);
    try {
      int status = connection.getResponseCode();
      if (status == 401 || status == 403) return null;
      if (status != 200) throw new IOException("Notification service unavailable");
      try (InputStream stream = connection.getInputStream()) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        // Reads in 4096-byte chunks until read returns -1, then decodes the whole body as UTF-8.
        for (int size; (size = stream.read(data)) != -1; ) buffer.write(data, 0, size);
        return new JSONObject(buffer.toString("UTF-8"));
      }
    } finally {
      connection.disconnect();
    }
  }

  public static class AlertWorker extends Worker {
    public AlertWorker(Context context, WorkerParameters parameters) {
      super(context, parameters);
    }

    @Override
    public Result doWork() {
      // Any exception from registration or sync returns retry, so WorkManager runs the job again
      // after its backoff.
      try {
        Push.register(getApplicationContext());
        sync(getApplicationContext());
        return Result.success();
      } catch (Exception error) {
        return Result.retry();
      }
    }
  }
}
