/*
 * Checks a cold launch from the launcher intent. The bridge WebView loads Pont.URL_APP, the main
 * page becomes ready, the contract is recorded as seen, both notification channels exist, and an
 * alert dialog is showing.
 */
package app.nuova;

import static app.nuova.Aide.ctx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

    @Test
    public void leLanceurOuvreLaPageDuCoachEtCreeLesCanaux() throws Exception {
        Aide.hoteNeuf();
        ActivityController<MainActivity> c = Aide.lancer();
        assertEquals(Pont.URL_APP, shadowOf(Aide.vue(c)).getLastLoadedUrl());
        // A non-null ready page means the handshake completed during the idle inside lancer.
        assertTrue(Pont.principalPret() != null && Reglages.contratVu(ctx()));
        NotificationManager nm = ctx().getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(Notifs.CANAL_RAPPELS));
        assertNotNull(nm.getNotificationChannel(Notifs.CANAL_CONFIRMATIONS));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
