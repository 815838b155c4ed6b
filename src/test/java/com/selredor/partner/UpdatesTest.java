/*
 * Robolectric tests of Updates, both through MainActivity's launch check and through the daily
 * work. portal(8) offers a version that the tests expect to be newer than this build.
 */
package com.selredor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest extends Host {
  /**
   * Waits for the launch's background check to show its dialog. On timeout it returns null.
   */
  AlertDialog prompted() throws InterruptedException {
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test public void newerVersionIsOfferedAndUpdateOpensIt() throws Exception {
    portal(8);
    MainActivity activity = launch(new Intent()).get();
    AlertDialog dialog = prompted();
    assertEquals("Version 2.8 of Partner Admin is available.", shadowOf(dialog).getMessage());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(Uri.parse("https://app.portal.example/app.apk"),
        shadowOf(activity).getNextStartedActivity().getData());
  }

  /**
   * Later stores version 8, so an unforced check returns null while a forced one still returns the
   * version.
   */
  @Test public void laterPutsTheVersionOffUntilACheckIsForced() throws Exception {
    portal(8);
    launch(new Intent());
    prompted().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertNull(Updates.check(context, false));
    assertNotNull(Updates.check(context, true));
  }

  /**
   * The work posts a notification. The portal then drops back to version 7, so only a forced check
   * started from the notification's intent can produce the "up to date" toast.
   */
  @Test public void workerNotificationOpensTheAppToAForcedCheck() throws Exception {
    portal(8);
    Updates.schedule(context);
    runWork("partner-updates");
    Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
    portal(7);
    launch(open);
    await(() -> ShadowToast.getLatestToast() != null);
    assertEquals("The app is up to date", ShadowToast.getTextOfLatestToast());
  }
}
