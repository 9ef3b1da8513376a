/*
 * Tests TravailEnvoi, the WorkManager job that empties the Boite outbox to the coach page, and
 * Boite itself. Each test starts with a fresh host, Firebase, the notification permission and the
 * channels. boxer stores an element, writing an audio draft file when bytes are given. vider
 * enqueues the job and waits in real time until every work under its unique name has finished.
 * Each outcome is read from the notification tagged for its question, whose text says what
 * happened; the PageCoach stub decides the status.
 */
package app.nuova;

import static app.nuova.Aide.ctx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import app.nuova.doublures.PageCoach;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Le travail d'envoi : la boîte, la page qui reçoit, et l'issue de chaque statut. */
@RunWith(RobolectricTestRunner.class)
public class EnvoiTest {

    private NotificationManager nm;

    @Before
    public void avant() throws Exception {
        Aide.hoteNeuf();
        Aide.fcmEtNotifs();
        Notifs.creerCanaux(ctx());
        nm = ctx().getSystemService(NotificationManager.class);
    }

    private static Boite.Element boxer(String type, String q, byte[] audio) throws Exception {
        Boite.Element e = Boite.nouveau(type);
        e.q = q;
        e.notifTag = Notifs.tagDeQuestion(q);
        // Only text elements carry text; a voice element carries its draft file instead.
        e.texte = Boite.TEXTE.equals(type) ? "Bonjour" : null;
        File f = null;
        if (audio != null) {
            // The audio is written to a draft file first, and ajouter stores it together with the
            // element.
            f = Boite.brouillonAudio(ctx());
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(audio);
            }
        }
        Boite.ajouter(ctx(), e, f);
        return e;
    }

    /** Lance le travail et attend qu'il ait fini. */
    private static void vider() throws Exception {
        TravailEnvoi.lancer(ctx());
        assertTrue(Aide.attendre(20_000, () -> Aide.travaux(TravailEnvoi.NOM).stream().allMatch(i -> i.getState().isFinished())));
        // The idle lets main-thread posts from the job, such as notifications, land before any
        // assertion.
        Aide.idle();
    }

    private String issue(String q) {
        Notification n = shadowOf(nm).getNotification(Notifs.tagDeQuestion(q), Notifs.ID);
        // This returns null when there is no notification for the question.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void appFermeeLEnvoiPasseParLaPageSansEcranPuisLaLibere() throws Exception {
        // The bytes 1, 2, 3 encode in base64 as AQID, which the page must receive as the audio.
        boxer(Boite.VOIX, "q_0001", new byte[] {1, 2, 3});
        boxer(Boite.TEXTE, "q_0002", null);
        vider();
        assertTrue(Boite.vide(ctx()));
        // With no app open, the job goes through the headless page and releases it afterwards.
        assertEquals("AQID", PageCoach.RECUS.get(0).optString("audio"));
        assertEquals("audio/webm", PageCoach.RECUS.get(0).optString("mime"));
        assertEquals("Bonjour", PageCoach.RECUS.get(1).optString("texte"));
        assertEquals(Textes.envoye("giulia"), issue("q_0002"));
        assertFalse(PontSansEcran.occupee());
    }

    @Test
    public void laPagePrincipalePreteEstPrefereeEtUnePageOccupeeEstReessayee() throws Exception {
        // With the app launched, its ready main page is used; making it busy forces the first send
        // to fail.
        Reglages.passageDecide(ctx(), true);
        Aide.lancer();
        PageCoach.occupee = true;
        boxer(Boite.TEXTE, "q_0001", null);
        TravailEnvoi.lancer(ctx());
        // The first attempt reaches the busy page once; after it frees up, a second run succeeds,
        // for two sends in all.
        assertTrue(Aide.attendre(5000, () -> Aide.compte("envoyer") == 1));
        PageCoach.occupee = false;
        vider();
        assertEquals(2, Aide.compte("envoyer"));
        assertTrue(Boite.vide(ctx()));
        // The headless channel was never opened, because the main page handled both attempts.
        assertNull(PontSansEcran.canal());
    }

    @Test
    public void chaqueStatutDeLaPageFinitCommeLeCodeLeDit() throws Exception {
        // Each row gives the status the page imposes, the expected notification text, and whether
        // the element stays in the outbox: network and verification failures keep it for later,
        // the others end it.
        Object[][] cas = {
            {"consentement", Textes.CONSENTEMENT_VOIX, false},
            {"pas_inscrite", Textes.PAS_INSCRITE, false},
            {"reseau", Textes.DE_COTE, true},
            {"verif_impossible", Textes.DE_COTE, true},
            {"autre_chose", Textes.OUVRIR_APP, false},
        };
        for (Object[] k : cas) {
            Aide.oublierLesPages();
            // Elements left from the previous case are deleted, so each case sees exactly one
            // element.
            for (Boite.Element e : Boite.lister(ctx())) Boite.supprimer(ctx(), e.id);
            PageCoach.reinitialiser();
            PageCoach.statutImpose = (String) k[0];
            boxer(Boite.VOIX, "q_" + k[0], new byte[] {1});
            vider();
            assertEquals(k[0].toString(), k[1], issue("q_" + k[0]));
            assertEquals(k[0].toString(), k[2], !Boite.vide(ctx()));
        }
    }

    @Test
    public void uneVoixPasTranscriteDeuxFoisFinitEnPasCompris() throws Exception {
        // Empty audio plays a voice that cannot be transcribed: the first run counts one attempt
        // and keeps the element, and the second run gives up with PAS_COMPRIS.
        boxer(Boite.VOIX, "q_0001", new byte[0]);
        vider();
        assertEquals(1, Boite.lister(ctx()).get(0).tentatives);
        vider();
        assertEquals(Textes.PAS_COMPRIS, issue("q_0001"));
        assertTrue(Boite.vide(ctx()));
    }

    @Test
    public void tropTardSansContratOuVersLInscriptionRienNePart() throws Exception {
        Boite.Element vieux = boxer(Boite.TEXTE, "q_0001", null);
        // One millisecond past PERIME_MS makes the element stale, so the job reports it as too
        // late without sending it.
        vieux.creeLe -= Boite.PERIME_MS + 1;
        Boite.mettreAJour(ctx(), vieux);
        vider();
        assertEquals(Textes.TROP_TARD, issue("q_0001"));

        PageCoach.inscrite = false;
        boxer(Boite.TEXTE, "q_0002", null);
        vider();
        assertEquals(Textes.PAS_INSCRITE, issue("q_0002"));

        Aide.oublierLesPages();
        PageCoach.reinitialiser();
        // When the page reports contract 0, the job waits, more than six seconds here, then gives
        // up with OUVRIR_APP and sends nothing.
        PageCoach.contrat = 0;
        boxer(Boite.TEXTE, "q_0003", null);
        long debut = System.currentTimeMillis();
        vider();
        assertTrue(System.currentTimeMillis() - debut > 6000);
        assertEquals(Textes.OUVRIR_APP, issue("q_0003"));
        assertTrue(PageCoach.RECUS.isEmpty());
        assertTrue(Boite.vide(ctx()));
    }

    @Test
    public void laBoiteEcritEnEntierRendLePlusAncienEtOublieLIllisible() throws Exception {
        Boite.Element b = boxer(Boite.TEXTE, "q_0002", null);
        Boite.Element a = boxer(Boite.TEXTE, "q_0001", null);
        // a is made older than b even though it was written later, so the ordering follows creeLe
        // rather than write order.
        a.creeLe = b.creeLe - 1000;
        a.tentatives = 1;
        Boite.mettreAJour(ctx(), a);
        File boite = new File(ctx().getFilesDir(), "boite");
        // lister deletes an unreadable file in the box folder instead of failing on it.
        try (FileOutputStream out = new FileOutputStream(new File(boite, "casse.json"))) {
            out.write("{pas du json".getBytes());
        }
        List<Boite.Element> l = Boite.lister(ctx());
        assertEquals(List.of(a.id, b.id), List.of(l.get(0).id, l.get(1).id));
        assertEquals(1, l.get(0).tentatives);
        assertFalse(new File(boite, "casse.json").exists());
        // premier skips the ids passed to it and returns the next oldest element.
        assertEquals(b.id, Boite.premier(ctx(), List.of(a.id)).id);

        Boite.supprimer(ctx(), a.id);
        // Updating an element that was already removed does not bring it back; only b remains.
        Boite.mettreAJour(ctx(), a);
        assertEquals(1, Boite.lister(ctx()).size());
        // perime is strict: exactly PERIME_MS after creation, the element is still fresh.
        assertFalse(a.perime(a.creeLe + Boite.PERIME_MS));
        assertTrue(a.perime(a.creeLe + Boite.PERIME_MS + 1));
    }

    @Test
    public void leDelaiDeRelanceCroitJusquAQuinzeMinutes() {
        // The delay doubles from 30 s and is capped at 15 minutes. For example, n=0 and n=1 give
        // 30 s, n=5 gives 480 s, and n=6 would give 960 s but is capped at 900 s.
        long[] attendus = {30_000, 30_000, 60_000, 120_000, 240_000, 480_000, 900_000, 900_000};
        for (int n = 0; n < attendus.length; n++) assertEquals(attendus[n], TravailEnvoi.delaiPour(n));
    }
}
