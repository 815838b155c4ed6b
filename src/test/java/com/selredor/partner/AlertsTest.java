/*
 * Robolectric tests of the alert flow: the periodic "partner-alerts" work, Alerts.sync, and
 * sign-out from MainActivity. Each test writes the portal's data with Host.portal, sets a session
 * cookie, and runs the app's code. It then checks the posted notifications and the "cursor" and
 * "user" values in the "alerts" preferences, along with the "status" value in "push".
 */
package com.selredor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.widget.Button;

import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends Host {
  /**
   * Used both as the application_id of portal events and as the application extra that a tapped
   * alert is expected to carry.
   */
  static final String A = "GLZ-PARTNER-20261201-1";
  static final String B = "GLZ-PARTNER-20261202-3";

  /** Each shown alert's text with the application its tap opens. */
  Map<String, String> shown() {
    Map<String, String> shown = new TreeMap<>();
    for (Notification item : notifications()) {
      shown.put(item.extras.getString(Notification.EXTRA_TEXT),
          shadowOf(item.contentIntent).getSavedIntent().getStringExtra("application"));
    }
    return shown;
  }

  /**
   * The first run shows nothing even though one event exists, because it only takes the baseline.
   * On the second run, u2's event is left out and A's two later events, Approved and Signed, merge
   * into one alert. The cursor ends at 5, the number of events the portal lists.
   */
  @Test public void workerTakesABaselineThenShowsEventsPerApplication() throws Exception {
    signIn("s1");
    portal(7, event("u1", A, "Submitted"));
    Alerts.schedule(context);
    runWork("partner-alerts");
    assertTrue(shown().isEmpty());
    portal(7, event("u1", A, "Submitted"), event("u1", A, "Approved"), event("u2", B, "Hidden"),
        event("u1", B, "New message"), event("u1", A, "Signed"));
    runWork("partner-alerts");
    assertEquals(Map.of("Signed (2 updates)", A, "New message", B), shown());
    assertEquals(5, context.getSharedPreferences("alerts", 0).getLong("cursor", -1));
  }

  /**
   * A sync sets the cursor to 1. A broken portal body then makes the work fail, yet the cursor is
   * left at 1. Switching to session s2, which belongs to u2, clears the alert shown earlier and
   * shows nothing new. It records user u2 and a cursor of 2. A session the portal does not know
   * removes both keys.
   */
  @Test public void failuresRetryOrDropStateAndANewUserStartsAfresh() throws Exception {
    SharedPreferences alerts = context.getSharedPreferences("alerts", 0);
    signIn("s1");
    portal(7, event("u1", A, "Submitted"));
    Alerts.sync(context);
    Files.writeString(DATA, "{broken");
    Alerts.schedule(context);
    assertEquals(1, runWork("partner-alerts").getRunAttemptCount());
    assertEquals(1, alerts.getLong("cursor", -1));
    portal(7, event("u1", A, "Submitted"), event("u2", B, "Hidden"));
    Alerts.show(context, A, A, "Shown before");
    CookieManager.getInstance().setCookie(Alerts.ORIGIN, "glitz_admin_session=s2");
    Alerts.sync(context);
    assertTrue(shown().isEmpty());
    assertEquals("u2", alerts.getString("user", ""));
    assertEquals(2, alerts.getLong("cursor", -1));
    Alerts.show(context, A, A, "Shown before");
    CookieManager.getInstance().setCookie(Alerts.ORIGIN, "glitz_admin_session=ended");
    Alerts.sync(context);
    assertTrue(shown().isEmpty());
    assertFalse(alerts.contains("user") || alerts.contains("cursor"));
  }

  /**
   * An unknown session cannot be ended, so a toast says why. With s1, sign-out ends the session at
   * the portal and removes it from the cookie. It resets the push status, drops the cursor, loads
   * START, and clears history once that page finishes.
   */
  @Test public void signOutEndsTheSessionOrSaysWhyNot() throws Exception {
    signIn("unknown");
    MainActivity activity = launch(new Intent()).get();
    // Index 2 is the Sign Out button in the toolbar row.
    Button signOut = MainActivityTest.button(activity, 2);
    signOut.performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    await(signOut::isEnabled);
    assertEquals("Unable to sign out. Check your connection and try again.",
        ShadowToast.getTextOfLatestToast());
    signIn("s1");
    // The cursor is planted here so that the test can see sign-out remove it.
    context.getSharedPreferences("alerts", 0).edit().putLong("cursor", 1).commit();
    // Push, set going on launch, has said by now that no Firebase token can be had here.
    await(() -> context.getSharedPreferences("push", 0).contains("status"));
    signOut.performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    await(signOut::isEnabled);
    assertTrue(portal.Portal.ended.contains("s1"));
    assertFalse(CookieManager.getInstance().getCookie(Alerts.ORIGIN).contains("s1"));
    assertEquals("Sign in to enable notifications",
        context.getSharedPreferences("push", 0).getString("status", ""));
    assertFalse(context.getSharedPreferences("alerts", 0).contains("cursor"));
    var web = shadowOf(MainActivityTest.web(activity));
    assertEquals(MainActivityTest.START, web.getLastLoadedUrl());
    web.getWebViewClient().onPageFinished(MainActivityTest.web(activity), MainActivityTest.START);
    assertTrue(web.wasClearHistoryCalled());
  }
}
