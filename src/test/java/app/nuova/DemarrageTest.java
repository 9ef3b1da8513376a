package app.nuova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

    @Test
    public void leLanceurOuvreLaPageDuCoachEtCreeLesCanaux() {
        Hote.preparer();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent lanceur = ctx.getPackageManager().getLaunchIntentForPackage("app.nuova");
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, lanceur).setup()) {
            assertEquals(Pont.URL_APP, shadowOf(c.get().getBridge().getWebView()).getLastLoadedUrl());
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            assertNotNull(nm.getNotificationChannel(Notifs.CANAL_RAPPELS));
            assertNotNull(nm.getNotificationChannel(Notifs.CANAL_CONFIRMATIONS));
            AlertDialog passage = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(passage.isShowing());
        }
    }
}
