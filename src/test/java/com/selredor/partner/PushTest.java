/*
 * Robolectric tests of Push. A data message with application_id and action becomes a notification
 * whose tap intent carries that application, and register records a status that explains why it
 * could not register.
 */
package com.selredor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends Host {
  @Test public void pushedMessageShowsAsAnAlertThatOpensItsApplication() {
    signIn("s1");
    Robolectric.setupService(Push.Service.class).onMessageReceived(
        new RemoteMessage.Builder("partner@fcm.googleapis.com")
            .addData("application_id", AlertsTest.A).addData("action", "Approved").build());
    Notification shown = notifications().get(0);
    assertEquals("Approved", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(AlertsTest.A,
        shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("application"));
  }

  /**
   * Without a cookie, register returns before asking for a token, so the test thread is fine. The
   * signed-in call runs on its own thread because Tasks.await blocks. No token can be had under
   * Robolectric, so the "unavailable" status is written and no exception escapes.
   */
  @Test public void registerSaysWhatStandsInTheWay() throws Exception {
    Push.register(context);
    assertEquals("Sign in to enable notifications",
        context.getSharedPreferences("push", 0).getString("status", ""));
    signIn("s1");
    Exception[] failure = new Exception[1];
    Thread worker = new Thread(() -> {
      try { Push.register(context); } catch (Exception error) { failure[0] = error; }
    });
    worker.start();
    worker.join();
    assertNull(failure[0]);
    assertEquals("Instant push is unavailable on this device. Alerts are checked every 15 minutes.",
        context.getSharedPreferences("push", 0).getString("status", ""));
  }
}
