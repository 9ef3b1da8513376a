package app.nuova;

import static app.nuova.Aide.ctx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PassageTest {

    static final String ID = "0123456789abcdef0123456789abcdef";
    static final String CLE = "abcdefghijklmnopqrstuvwxyz_-ABCDEFGHIJ01234";

    @Before
    public void avant() throws Exception {
        Aide.hoteNeuf();
    }

    static Intent lien(String id, String cle) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("nuova://passage")).putExtra("id", id).putExtra("cle", cle);
    }

    @Test
    public void recupererOuvreLaNuovaWebPuisLeLienChargeLePassageUneFois() {
        ActivityController<MainActivity> c = Aide.lancer();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Aide.idle();
        assertTrue(Reglages.passageDemandeLe(ctx()) > 0);
        Intent navigateur = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://accueil.example/?passage=1", navigateur.getDataString());

        c.newIntent(lien(ID, CLE));
        Aide.idle();
        String attendu = "https://accueil.example/?passage_app=1#passage=" + ID + "." + CLE;
        assertEquals(attendu, shadowOf(Aide.vue(c)).getLastLoadedUrl());
        assertTrue(Reglages.passageDecide(ctx()));

        // Deuxième usage, avec un extra de lancement : rien n'est chargé ni relu.
        Aide.vue(c).loadUrl(Pont.URL_APP);
        Aide.idle();
        c.newIntent(lien(ID, CLE).putExtra(MainActivity.EXTRA_ONGLET, "moi"));
        Aide.idle();
        assertEquals(Pont.URL_APP, shadowOf(Aide.vue(c)).getLastLoadedUrl());
        assertNull(Aide.recu("ouvrir"));
    }

    @Test
    public void nonJeCommenceEstRetenuEtLeDialogueNeRevientPas() {
        ActivityController<MainActivity> c = Aide.lancer();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Aide.idle();
        assertTrue(Reglages.passageDecide(ctx()));
        assertEquals(0, Reglages.passageDemandeLe(ctx()));
        c.pause().stop().destroy();
        ShadowDialog.reset();
        Aide.lancer();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void unLienTardifPrecoceSansDemandeOuMalFormeEstRefuse() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        long maintenant = System.currentTimeMillis();
        Object[][] cas = {
            {maintenant - Passage.FENETRE_MS - 1000, lien(ID, CLE)},
            {0L, lien(ID, CLE)},
            {maintenant + 60_000, lien(ID, CLE)},
            {maintenant, lien(ID.toUpperCase(), CLE)},
            {maintenant, lien(ID, CLE.substring(1))},
            {maintenant, lien(ID, CLE.replace('_', '.'))},
            {maintenant, new Intent(Intent.ACTION_VIEW, Uri.parse("nuova://autre")).putExtra("id", ID).putExtra("cle", CLE)},
        };
        for (Object[] k : cas) {
            Reglages.passageDemandeLe(ctx(), (Long) k[0]);
            WebView vue = new WebView(a);
            assertTrue(Passage.recevoir(a, (Intent) k[1], vue));
            Aide.idle();
            assertNull(vue.getUrl());
        }
        assertFalse(Passage.recevoir(a, new Intent(Intent.ACTION_VIEW, Uri.parse("https://accueil.example/")), null));
    }
}
