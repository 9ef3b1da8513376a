/*
 * Tests what MainActivity and the bridge do with the coach page, as driven by the PageCoach stub.
 * Each test starts with a fresh host and the passage decided, launches the app, and reads back the
 * messages the page received. Covered: the ready handshake, which stores the coach and contract,
 * publishes a dynamic shortcut and flushes the outbox and FCM token. Also covered: launch extras
 * turned into a filtered open command, or before any contract into a reload of the welcome page.
 * Finally: captures answered on the requesting channel, notification permission states, token
 * rotation, and back navigation.
 */
package app.nuova;

import static app.nuova.Aide.ctx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import app.nuova.doublures.BackendFcm;
import app.nuova.doublures.PageCoach;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Les travaux de la page : poignée de main, extras de lancement, capture, notifs, jeton, retour. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    @Before
    public void avant() throws Exception {
        Aide.hoteNeuf();
        Reglages.passageDecide(ctx(), true);
    }

    @Test
    public void lePretStockeLeContratPublieLeRaccourciEtRelanceCeQuiAttend() throws Exception {
        Aide.fcmEtNotifs();
        // An old token is stored so that it can be seen replaced by the current FCM token once the
        // page is ready.
        Reglages.jetonFcm(ctx(), "ancien");
        Reglages.contrat(ctx(), 1);
        PageCoach.coach = "luca";
        // The page reports coach luca and contract 2, which override the stored contract of 1.
        PageCoach.contrat = 2;
        Boite.Element e = Boite.nouveau(Boite.TEXTE);
        e.texte = "Salut";
        Boite.ajouter(ctx(), e, null);
        // The tab extra on the launch intent should reach the page as a single open command.
        Intent i = new Intent(ctx(), MainActivity.class).putExtra(MainActivity.EXTRA_ONGLET, "journal");
        Aide.lancer(i);

        assertEquals("luca", Reglages.coach(ctx()));
        assertTrue(Reglages.contratVu(ctx()));
        assertEquals(new JSONObject().put("type", "ouvrir").put("onglet", "journal").toString(),
                Aide.recu("ouvrir").toString());
        assertEquals(1, Aide.compte("ouvrir"));
        List<ShortcutInfoCompat> raccourcis = ShortcutManagerCompat.getDynamicShortcuts(ctx());
        // The shortcut label is built from the coach name that the page reported.
        assertEquals("Parler à Luca", raccourcis.get(0).getLongLabel().toString());
        assertEquals(BulleActivity.class.getName(), raccourcis.get(0).getIntent().getComponent().getClassName());
        // The token and the queued text are sent after ready on background work, so the test waits
        // in real time.
        assertTrue(Aide.attendre(5000, () -> Aide.recu("fcm_jeton") != null && Boite.vide(ctx())));
        assertEquals(BackendFcm.jeton(ctx()), Aide.recu("fcm_jeton").optString("jeton"));
        assertEquals("Salut", Aide.recu("envoyer").optString("texte"));
    }

    @Test
    public void lesExtrasDeLancementDeviennentUneCommandeOuvrirFiltree() throws Exception {
        ActivityController<MainActivity> c = Aide.lancer();
        // "Pas bon!" does not appear in the resulting command, while the other extras become its
        // fields.
        c.newIntent(new Intent().putExtra(MainActivity.EXTRA_ONGLET, "moi").putExtra(MainActivity.EXTRA_ECRAN, "Pas bon!")
                .putExtra(MainActivity.EXTRA_NOTIF, "q_1234").putExtra(MainActivity.EXTRA_MICRO, true));
        Aide.idle();
        assertEquals(new JSONObject().put("type", "ouvrir").put("onglet", "moi").put("notif", "q_1234")
                .put("micro", true).toString(), Aide.recu("ouvrir").toString());
        // An intent with only the micro extra sends no new open command, so the count stays at 1.
        c.newIntent(new Intent().putExtra(MainActivity.EXTRA_MICRO, true));
        Aide.idle();
        assertEquals(1, Aide.compte("ouvrir"));
    }

    @Test
    public void avantToutContratLesExtrasRechargentLaPageDAccueil() {
        // With contract 0 from the page, extras are not sent as a message but become query
        // parameters on the welcome page URL.
        PageCoach.contrat = 0;
        ActivityController<MainActivity> c = Aide.lancer();
        c.newIntent(new Intent().putExtra(MainActivity.EXTRA_ONGLET, "aujourdhui")
                .putExtra(MainActivity.EXTRA_NOTIF, "q_1234").putExtra(MainActivity.EXTRA_MICRO, true));
        assertEquals("https://accueil.example/?tab=aujourdhui&micro=1&notif=q_1234",
                shadowOf(Aide.vue(c)).getLastLoadedUrl());
        assertTrue(PageCoach.RECUS.isEmpty());
    }

    @Test
    public void leRaccourciStatiqueOuvreSonOnglet() throws Exception {
        Reglages.contrat(ctx(), 1);
        XmlResourceParser xml = ctx().getResources().getXml(R.xml.shortcuts);
        while (!"intent".equals(xml.getName())) xml.next();
        Intent i = Intent.parseIntent(ctx().getResources(), xml, xml);
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        Aide.lancer(i);
        assertEquals("aujourdhui", Aide.recu("ouvrir").optString("onglet"));
    }

    @Test
    public void laPageRecoitUneCaptureSurLeCanalQuiDemande() throws Exception {
        WebView vue = Aide.vue(Aide.lancer());
        // Two requests are sent in a row, but only one capture reply arrives, and it carries the
        // later id.
        PageCoach.demander(vue, new JSONObject().put("type", "capture").put("id", "x"));
        PageCoach.demander(vue, new JSONObject().put("type", "capture").put("id", "cap_1"));
        assertTrue(Aide.attendre(5000, () -> Aide.recu("capture") != null));
        JSONObject r = Aide.recu("capture");
        assertEquals("cap_1", r.optString("id"));
        assertEquals(1, Aide.compte("capture"));
        byte[] jpeg = Base64.decode(r.optString("image"), Base64.DEFAULT);
        // The JPEG stays within both the byte limit and the width limit, and the reported width
        // matches the decoded image.
        assertTrue(jpeg.length <= Capture.OCTETS_MAX);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(image);
        assertTrue(r.optInt("largeur") <= Capture.LARGEUR_MAX);
        assertEquals(r.optInt("largeur"), image.getWidth());
    }

    @Test
    public void laPageDemandeLesNotifs() throws Exception {
        ActivityController<MainActivity> c = Aide.lancer();
        WebView vue = Aide.vue(c);
        PageCoach.demander(vue, new JSONObject().put("type", "notifs").put("id", "n1"));
        Aide.idle();
        // Before Firebase is configured, notifications report indisponible.
        assertEquals("indisponible", Aide.recu("notifs").optString("etat"));

        BackendFcm.initialiser(ctx());
        PageCoach.demander(vue, new JSONObject().put("type", "notifs").put("id", "n2"));
        Aide.idle();
        assertEquals("a_demander", Aide.recu("notifs").optString("etat"));

        // Both requests ask for permission: the reply seen right away is for n4, still a_demander,
        // and n3 is answered only after the system result comes in.
        PageCoach.demander(vue, new JSONObject().put("type", "notifs").put("id", "n3").put("demander", true));
        PageCoach.demander(vue, new JSONObject().put("type", "notifs").put("id", "n4").put("demander", true));
        Aide.idle();
        assertEquals("n4", Aide.recu("notifs").optString("id"));
        assertEquals("a_demander", Aide.recu("notifs").optString("etat"));
        ShadowActivity.PermissionsRequest demande = shadowOf(c.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, demande.requestedPermissions[0]);
        // L'hôte joue le dialogue du système : accordé.
        shadowOf(c.get()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        c.get().onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(Aide.attendre(5000, () -> "n3".equals(Aide.recu("notifs").optString("id"))));
        assertEquals("accorde", Aide.recu("notifs").optString("etat"));
        assertEquals(BackendFcm.jeton(ctx()), Aide.recu("notifs").optString("jeton"));
    }

    @Test
    public void unJetonFcmTourneEtVaALaPagePrete() throws Exception {
        Aide.fcmEtNotifs();
        Aide.lancer();
        // A token rotated on the FCM stub must reach both the stored setting and the ready page.
        String jeton = BackendFcm.tourner(ctx());
        Aide.idle();
        assertEquals(jeton, Reglages.jetonFcm(ctx()));
        assertEquals(jeton, Aide.recu("fcm_jeton").optString("jeton"));
    }

    @Test
    public void leRetourReculeDansLaPageSinonPasseEnArrierePlan() {
        ActivityController<MainActivity> c = Aide.lancer();
        // On the start page, back moves the task to the background without finishing the activity.
        c.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(c.get()).isTaskMovedToBack());
        assertFalse(c.get().isFinishing());
        // After navigating within the page, back returns to URL_APP instead of leaving.
        Aide.vue(c).loadUrl("https://coach-web.example/journal");
        Aide.idle();
        c.get().getOnBackPressedDispatcher().onBackPressed();
        Aide.idle();
        assertEquals(Pont.URL_APP, Aide.vue(c).getUrl());
    }
}
