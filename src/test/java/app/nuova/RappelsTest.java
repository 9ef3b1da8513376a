package app.nuova;

import static app.nuova.Aide.ctx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import app.nuova.doublures.ApiReponses;
import app.nuova.doublures.BackendFcm;
import app.nuova.doublures.PageCoach;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Les rappels poussés par FCM et leurs actions Oui et Écrire. */
@RunWith(RobolectricTestRunner.class)
public class RappelsTest {

    static final String JETON = "0123456789abcdef0123456789abcdef";
    private NotificationManager nm;

    @Before
    public void avant() throws Exception {
        Aide.hoteNeuf();
        Aide.fcmEtNotifs();
        ApiReponses.demarrer();
        Notifs.creerCanaux(ctx());
        nm = ctx().getSystemService(NotificationManager.class);
    }

    static Map<String, String> message(String q, String jeton) {
        Map<String, String> d = new HashMap<>(Map.of("v", "1", "type", "tout_mange", "q", q, "coach", "luca"));
        if (jeton != null) d.put("jeton", jeton);
        return d;
    }

    private Notification rappel(String q) {
        return shadowOf(nm).getNotification(Notifs.tagDeQuestion(q), Notifs.ID);
    }

    private static String texte(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void ecrire(Notification n, String saisi) throws Exception {
        Intent rempli = new Intent();
        Bundle b = new Bundle();
        b.putCharSequence(Notifs.CLE_REPONSE, saisi);
        RemoteInput.addResultsToIntent(n.actions[2].getRemoteInputs(), rempli, b);
        n.actions[2].actionIntent.send(ctx(), 0, rempli);
        Aide.idle();
    }

    @Test
    public void unMessageDeDonneesPoseUnRappelAvecSesTroisActions() {
        BackendFcm.livrer(message("q_1234", JETON));
        Notification n = rappel("q_1234");
        assertEquals(Notifs.CANAL_RAPPELS, n.getChannelId());
        assertEquals("Luca", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(TextesNotif.pour("tout_mange").corps, texte(n));
        assertEquals("Oui, tout", n.actions[0].title);
        assertEquals("Répondre au micro", n.actions[1].title);
        assertEquals("Écrire", n.actions[2].title);
        assertEquals(Notifs.CLE_REPONSE, n.actions[2].getRemoteInputs()[0].getResultKey());
    }

    @Test
    public void seulUnMessageV1DeTypeConnuAvecUneQuestionValidePoseUnRappel() {
        Map<String, String> v2 = message("q_1234", JETON);
        v2.put("v", "2");
        Map<String, String> inconnu = message("q_1234", JETON);
        inconnu.put("type", "petit_dej");
        for (Map<String, String> m : List.of(v2, inconnu, message("q 1", JETON), message("q1", JETON))) {
            BackendFcm.livrer(m);
        }
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        BackendFcm.livrer(message("q_5678", "PAS-UN-JETON"));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void ouiFermeLeRappelEtEnvoieLaReponseALApi() throws Exception {
        BackendFcm.livrer(message("q_1234", JETON));
        rappel("q_1234").actions[0].actionIntent.send();
        Aide.idle();
        assertNull(rappel("q_1234"));
        assertTrue(Aide.attendre(10_000, () -> Boite.vide(ctx())));
        assertEquals("{\"action\":\"notif_repondre\",\"question_id\":\"q_1234\",\"reponse\":\"oui\",\"jeton\":\"" + JETON + "\"}",
                ApiReponses.RECUES.get(0).toString());
    }

    @Test
    public void lesActionsSansQuestionValideNeFontRienEtOuiSansJetonFermeSeulement() {
        BackendFcm.livrer(message("q_1234", null));
        RecepteurActions r = new RecepteurActions();
        r.onReceive(ctx(), new Intent(RecepteurActions.OUI).putExtra("q", "q 1234").putExtra("tag", "nuova-q_1234")
                .putExtra("jeton", JETON));
        assertTrue(rappel("q_1234") != null);
        r.onReceive(ctx(), new Intent(RecepteurActions.OUI).putExtra("q", "q_1234").putExtra("jeton", "abc"));
        assertNull(rappel("q_1234"));
        assertTrue(Boite.vide(ctx()));
    }

    @Test
    public void ouiGardeLaReponsePourPlusTardQuandLApiEstEnPanne() throws Exception {
        ApiReponses.enPanne = true;
        BackendFcm.livrer(message("q_1234", JETON));
        rappel("q_1234").actions[0].actionIntent.send();
        Aide.idle();
        assertTrue(Aide.attendre(10_000, () -> !Aide.travaux(TravailEnvoi.NOM_RELANCE).isEmpty()));
        assertEquals(TravailEnvoi.delaiPour(1), Aide.travaux(TravailEnvoi.NOM_RELANCE).get(0).getInitialDelayMillis());
        assertEquals(1, Boite.lister(ctx()).get(0).reports);
        assertTrue(ApiReponses.RECUES.isEmpty());
    }

    @Test
    public void ecrireConfieLeTexteALaPageEtMontreLIssue() throws Exception {
        BackendFcm.livrer(message("q_1234", null));
        ecrire(rappel("q_1234"), "  J'ai tout fini  ");
        assertEquals(Textes.ENVOI_EN_COURS, texte(rappel("q_1234")));
        assertTrue(Aide.attendre(10_000, () -> Boite.vide(ctx()) && Textes.envoye("giulia").equals(texte(rappel("q_1234")))));
        assertEquals("J'ai tout fini", Aide.recu("envoyer").optString("texte"));
        assertEquals("q_1234", Aide.recu("envoyer").optString("q"));
        assertEquals(Notifs.CONFIRMATION_MS, rappel("q_1234").getTimeoutAfter());
        assertTrue(Aide.attendre(1000, () -> !PontSansEcran.occupee()));
    }

    @Test
    public void ecrireHorsLigneMetDeCoteVideFermeEtTropLongEstCoupe() throws Exception {
        Hote.enLigne(false);
        BackendFcm.livrer(message("q_1234", null));
        ecrire(rappel("q_1234"), "x".repeat(2500));
        assertEquals(Textes.DE_COTE, texte(rappel("q_1234")));
        assertEquals(2000, Boite.lister(ctx()).get(0).texte.length());
        BackendFcm.livrer(message("q_5678", null));
        ecrire(rappel("q_5678"), "   ");
        assertNull(rappel("q_5678"));
        assertEquals(1, Boite.lister(ctx()).size());

        Hote.enLigne(true);
        assertTrue(Aide.attendre(10_000, () -> Boite.vide(ctx())));
        assertEquals(2000, Aide.recu("envoyer").optString("texte").length());
    }
}
