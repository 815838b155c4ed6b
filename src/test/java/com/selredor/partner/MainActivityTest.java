/*
 * Robolectric tests of MainActivity: its toolbar, tagline and WebView, and how the activity's
 * WebView client, chrome client, download listener, back handling and notification dialog behave.
 * The static helpers find views by their position in the layout, and AlertsTest reuses them, so
 * changing the view order breaks both test classes.
 */
package com.selredor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Host {
  static final String START = "https://app.portal.example/admin";

  /**
   * The content view's first child is a LinearLayout holding the toolbar row at index 0, the
   * tagline at index 1 and the WebView at index 2.
   */
  static LinearLayout page(Activity activity) {
    return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * Index 0 is Refresh, 1 is Notifications and 2 is Sign Out, as
   * launchShowsToolbarTaglineAndStartPage asserts.
   */
  static Button button(Activity activity, int index) {
    return (Button) ((LinearLayout) page(activity).getChildAt(0)).getChildAt(index);
  }

  static WebView web(Activity activity) {
    return (WebView) page(activity).getChildAt(2);
  }

  /**
   * A main-frame GET with a user gesture and no headers, enough to feed the client's callbacks.
   */
  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test public void launchShowsToolbarTaglineAndStartPage() {
    MainActivity activity = launch(new Intent()).get();
    assertEquals("Refresh", button(activity, 0).getText());
    assertEquals("Notifications", button(activity, 1).getText());
    assertEquals("Sign Out", button(activity, 2).getText());
    assertEquals(activity.getString(R.string.app_tagline),
        ((TextView) page(activity).getChildAt(1)).getText());
    assertEquals(START, shadowOf(web(activity)).getLastLoadedUrl());
  }

  /**
   * A launch with an application extra loads the portal's page for that application. A new intent
   * whose id has a different form, like the second one, loads START instead.
   */
  @Test public void applicationIdOpensItsPageOnLaunchAndNewIntent() {
    ActivityController<MainActivity> app =
        launch(new Intent().putExtra("application", "GLZ-PARTNER-20261201-4"));
    assertEquals("https://app.portal.example/?application=GLZ-PARTNER-20261201-4",
        shadowOf(web(app.get())).getLastLoadedUrl());
    app.newIntent(new Intent().putExtra("application", "GLZ-PARTNER-2026-4"));
    assertEquals(START, shadowOf(web(app.get())).getLastLoadedUrl());
  }

  @Test public void portalPagesStayOtherLinksGoOutOrAreSwallowed() {
    MainActivity activity = launch(new Intent()).get();
    WebView web = web(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(web, request(START + "/applications")));
    assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:help@portal.example")));
    assertEquals(Uri.parse("mailto:help@portal.example"),
        shadowOf(activity).getNextStartedActivity().getData());
    assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan")));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  /**
   * Refresh reloads exactly once. A main-frame error, passed here with a null error, shows the
   * reconnect toast.
   */
  @Test public void refreshReloadsAndAPageErrorAsksToReconnect() {
    MainActivity activity = launch(new Intent()).get();
    button(activity, 0).performClick();
    assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
    shadowOf(web(activity)).getWebViewClient().onReceivedError(web(activity), request(START), null);
    assertEquals("Connection unavailable. Reconnect and tap Refresh.",
        ShadowToast.getTextOfLatestToast());
  }

  /**
   * The settings dialog ends with the stored push status after a blank line. Without the
   * permission, the neutral test button only shows a toast, and the positive button requests
   * POST_NOTIFICATIONS. After signIn grants the permission, the test button posts one
   * notification.
   */
  @Test public void notificationSettingsShowStatusAskPermissionAndTest() {
    context.getSharedPreferences("push", 0).edit().putString("status", "Push is on").commit();
    MainActivity activity = launch(new Intent()).get();
    button(activity, 1).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(dialog).getMessage().toString().endsWith("\n\nPush is on"));
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    // Runs the work posted to the main looper, so the toast exists before it is read.
    idle();
    assertEquals("Enable notifications first", ShadowToast.getTextOfLatestToast());
    button(activity, 1).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    signIn("s1");
    button(activity, 1).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    idle();
    assertEquals(1, notifications().size());
  }

  /** The platform's parsing of a picker's result, which Robolectric's WebView provider lacks. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ShadowFileChooserParams {
    @Implementation protected static Uri[] parseResult(int result, Intent data) {
      return result == Activity.RESULT_OK && data != null ? new Uri[] { data.getData() } : null;
    }
  }

  /**
   * The activity's picker intent must carry CATEGORY_OPENABLE. A RESULT_OK result holding a
   * content URI is parsed by the shadow and handed to the page's callback.
   */
  @Config(shadows = ShadowFileChooserParams.class)
  @Test public void pickedFileGoesBackToThePage() {
    MainActivity activity = launch(new Intent()).get();
    // A one-element array lets the lambda store the callback's value, since a lambda can only
    // capture effectively final locals.
    Uri[][] picked = new Uri[1][];
    shadowOf(web(activity)).getWebChromeClient().onShowFileChooser(web(activity),
        value -> picked[0] = value, new WebChromeClient.FileChooserParams() {
          public int getMode() { return MODE_OPEN; }
          public String[] getAcceptTypes() { return new String[] { "*/*" }; }
          public boolean isCaptureEnabled() { return false; }
          public CharSequence getTitle() { return null; }
          public String getFilenameHint() { return null; }
          public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
    Uri file = Uri.parse("content://files/report.pdf");
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    assertEquals(file, picked[0][0]);
  }

  /**
   * A download from a foreign host is not queued. A portal download is queued once, its title is
   * taken from the Content-Disposition filename, and it carries the session cookie as a header.
   */
  @Test public void portalDownloadsCarryTheSessionForeignOnesAreIgnored() {
    signIn("s1");
    MainActivity activity = launch(new Intent()).get();
    shadowOf(web(activity)).getDownloadListener().onDownloadStart("https://files.example/a.pdf",
        "", "", "application/pdf", 1);
    shadowOf(web(activity)).getDownloadListener().onDownloadStart(START + "/files/7",
        "", "attachment; filename=\"report.pdf\"", "application/pdf", 1);
    var downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    assertEquals(1, downloads.getRequestCount());
    var request = shadowOf(downloads.getRequest(0));
    assertEquals("report.pdf", request.getTitle());
    assertEquals(Pair.create("Cookie", "glitz_admin_session=s1"), request.getRequestHeaders().get(0));
  }

  /**
   * Back asks the page first through JavaScript, whose JSON-quoted reply decides the action.
   * "handled" does nothing more, "history" goes back when the WebView can, and "root" asks whether
   * to close the app.
   */
  @Test public void backLetsThePageDecide() {
    MainActivity activity = launch(new Intent()).get();
    ShadowWebView web = shadowOf(web(activity));
    activity.onBackPressed();
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    web.setCanGoBack(true);
    activity.onBackPressed();
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"history\"");
    assertEquals(1, web.getGoBackInvocations());
    activity.onBackPressed();
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"root\"");
    assertEquals("Close Partner Admin?",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
  }

  /**
   * After recreate, the WebView shows the pushed history entry rather than loading START again.
   */
  @Test public void recreateRestoresThePageInsteadOfReloading() {
    ActivityController<MainActivity> app = launch(new Intent());
    shadowOf(web(app.get())).pushEntryToHistory(START + "/applications/2");
    app.recreate();
    assertEquals(START + "/applications/2", shadowOf(web(app.get())).getLastLoadedUrl());
  }
}
