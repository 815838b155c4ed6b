/*
 * Keeps this device's Firebase messaging token registered with the portal under the signed-in web
 * session, and turns incoming data messages into alerts. initialize starts register on a
 * background thread, but only when a session cookie exists and no token has been recorded yet.
 * register waits for the token and posts it as JSON with the WebView's cookie. It records the
 * accepted token under "registration" and a user-facing "status" text in the "push" preferences.
 * Service clears that record when Firebase issues a new token, and passes each pushed
 * application_id and action to Alerts.show.
 */
package com.selredor.partner;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/** Registers this device's Firebase token with the portal and shows the pushed alerts. */
public final class Push {
  /**
   * Every entry point, Service included, goes through here, so the default FirebaseApp exists
   * before FirebaseMessaging is touched. The getApps check keeps later calls from initializing it
   * a second time.
   */
  private static SharedPreferences preferences(Context context) {
    // The settings come from the string resources google_app_id, google_api_key and the others.
    if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context);
    return context.getSharedPreferences("push", Context.MODE_PRIVATE);
  }

  public static void initialize(Context context) {
    Context application = context.getApplicationContext();
    // Returns early when there is no session cookie, or once any token has been recorded. A
    // changed token is handled by Service.onNewToken instead.
    if (CookieManager.getInstance().getCookie(Alerts.ORIGIN) == null
        || preferences(application).contains("registration")) return;
    // Firebase refuses to wait for a token on the main thread.
    new Thread(() -> {
      // Errors are dropped here. Network failures and statuses other than 200, 401 and 403 leave
      // "registration" unset, so the next initialize tries again.
      try { register(application); } catch (Exception ignored) { }
    }).start();
  }

  public static void register(Context context) throws Exception {
    SharedPreferences preferences = preferences(context);
    String cookie = CookieManager.getInstance().getCookie(Alerts.ORIGIN);
    if (cookie == null) {
      preferences.edit().putString("status", "Sign in to enable notifications").apply();
      return;
    }
    String token;
    try {
      // Tasks.await blocks until the token task finishes, so register must never run on the main
      // thread.
      token = Tasks.await(FirebaseMessaging.getInstance().getToken());
    } catch (Exception error) {
      // Without Google Play services no token can be had; alert polling still runs.
      preferences.edit().putString("status",
          "Instant push is unavailable on this device. Alerts are checked every 15 minutes.").apply();
      return;
    }
    // The token matches the last one the portal accepted, so no request is needed. onNewToken
    // removes the record first, which means a fresh token is never skipped here.
    if (token.equals(preferences.getString("registration", null))) return;
    HttpURLConnection connection = (HttpURLConnection) new URL(
        Alerts.ORIGIN + "/api/onboarding/notifications/devices").openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Cookie", cookie);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setConnectTimeout(12000);
      connection.setReadTimeout(12000);
      // Redirects are not followed, so a redirect comes back as a 3xx status and ends in the
      // IOException below rather than being read as success.
      connection.setInstanceFollowRedirects(false);
      connection.setDoOutput(true);
      try (OutputStream stream = connection.getOutputStream()) {
        stream.write(new JSONObject().put("token", token).toString()
            .getBytes(StandardCharsets.UTF_8));
      }
      // Only a 200 stores the token. A 401 or 403 means the session was refused, so the user is
      // asked to sign in. Any other status throws, leaving "registration" absent so a later call
      // retries.
      int status = connection.getResponseCode();
      if (status == 401 || status == 403) {
        preferences.edit().putString("status", "Sign in to enable notifications").apply();
      } else if (status == 200) {
        preferences.edit().putString("registration", token)
            .putString("status", "Instant push is on for this device.").apply();
      } else {
        throw new IOException("Push registration failed");
      }
    } finally {
      connection.disconnect();
    }
  }

  public static class Service extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage message) {
      // Data messages that lack application_id or action show nothing. The application id is
      // passed as both of the first two arguments to Alerts.show.
      Map<String, String> data = message.getData();
      String applicationId = data.get("application_id");
      String action = data.get("action");
      if (applicationId != null && action != null) {
        Alerts.show(this, applicationId, applicationId, action);
      }
    }

    @Override public void onNewToken(String token) {
      // The record is removed before register runs, so its equality check cannot skip the new
      // token. Any failure is left for initialize to retry.
      preferences(this).edit().remove("registration").apply();
      try { register(getApplicationContext()); } catch (Exception ignored) { }
    }
  }
}
