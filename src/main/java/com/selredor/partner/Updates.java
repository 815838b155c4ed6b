/*
 * Asks the portal's app-version endpoint about this build's audience and offers a newer version,
 * either as a dialog from an Activity or as a notification from daily background work. check
 * returns the version JSON only when its versionCode is above BuildConfig.VERSION_CODE and, unless
 * the check is forced, differs from the version the user put off. prompt shows that version, or
 * shows a toast when a forced check finds nothing. The "later" int in the "updates" preferences is
 * the only shared state: prompt writes it and check reads it. The worker's notification reopens
 * MainActivity with checkAppUpdate so that the check runs again, forced.
 */
package com.selredor.partner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Asks the portal for the newest app version of this audience and offers it. */
public final class Updates {
  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("updates", Context.MODE_PRIVATE);
  }

  /**
   * Makes a blocking network request, so it must run off the main thread. It returns null when
   * there is nothing to offer. It throws IOException for any status other than 200, and a
   * JSONException when the body or its versionCode does not parse.
   */
  public static JSONObject check(Context context, boolean force) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(Alerts.ORIGIN
        + "/api/onboarding/app-version?audience=" + BuildConfig.APP_AUDIENCE).openConnection();
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(12000);
    // With redirects off, a 3xx status counts as the service being unavailable.
    connection.setInstanceFollowRedirects(false);
    try {
      if (connection.getResponseCode() != 200) throw new IOException("Update service unavailable");
      JSONObject update;
      try (InputStream stream = connection.getInputStream()) {
        update = new JSONObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
      }
      // Example: with a VERSION_CODE of 7, a portal versionCode of 7 or lower always gives null. A
      // versionCode of 8 goes on to the Later check below.
      int versionCode = update.getInt("versionCode");
      if (versionCode <= BuildConfig.VERSION_CODE) return null;
      // A version put off with Later is offered again only when the check is forced.
      if (!force && versionCode == preferences(context).getInt("later", -1)) return null;
      return update;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Must run on the UI thread because it shows a dialog or a toast. A null update with force false
   * shows nothing at all.
   */
  public static void prompt(Activity activity, JSONObject update, boolean force) {
    if (update == null) {
      if (force) Toast.makeText(activity, "The app is up to date", Toast.LENGTH_LONG).show();
      return;
    }
    // Update opens the version's url with ACTION_VIEW. Later stores its versionCode, and optInt
    // gives 0 if that field is missing.
    new AlertDialog.Builder(activity)
        .setTitle("Update available")
        .setMessage("Version " + update.optString("versionName") + " of "
            + activity.getString(R.string.app_name) + " is available.")
        .setPositiveButton("Update", (dialog, which) -> activity.startActivity(
            new Intent(Intent.ACTION_VIEW, Uri.parse(update.optString("url")))))
        .setNegativeButton("Later", (dialog, which) -> preferences(activity).edit()
            .putInt("later", update.optInt("versionCode")).apply())
        .show();
  }

  /**
   * Uses a unique name with KEEP, so calling this on every start keeps an existing schedule and
   * its timing instead of replacing it. The work runs about once a day, and only while a network
   * is connected.
   */
  public static void schedule(Context context) {
    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
    PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
        UpdateWorker.class,
        1,
        TimeUnit.DAYS
    ).setConstraints(constraints).build();
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        "partner-updates",
        ExistingPeriodicWorkPolicy.KEEP,
        work
    );
  }

  public static class UpdateWorker extends Worker {
    public UpdateWorker(Context context, WorkerParameters parameters) {
      super(context, parameters);
    }

    /**
     * Uses an unforced check so that a version put off with Later does not raise a notification.
     * Any exception, from the network or the JSON, asks WorkManager to retry later.
     */
    @Override
    public Result doWork() {
      Context context = getApplicationContext();
      try {
        JSONObject update = check(context, false);
        if (update == null) return Result.success();
        // Opening the app with checkAppUpdate makes MainActivity force the check and prompt.
        Intent open = new Intent(context, MainActivity.class).setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
        ).putExtra("checkAppUpdate", true);
        // The request code and the notification id are both "app-update".hashCode(). A later run
        // therefore replaces the same notification, and FLAG_UPDATE_CURRENT refreshes the pending
        // intent's extras.
        PendingIntent pending = PendingIntent.getActivity(context, "app-update".hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, Alerts.CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Version " + update.optString("versionName") + " is available")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build();
        context.getSystemService(NotificationManager.class)
            .notify("app-update".hashCode(), notification);
        return Result.success();
      } catch (Exception error) {
        return Result.retry();
      }
    }
  }
}
