/*
 * Tests BulleActivity, the voice bubble, against the Micro and PageCoach stubs. Each test starts
 * from a fresh host with contract 1 stored. entendre writes a synthetic 16 kHz WAV that the Micro
 * stub then serves as microphone input: quiet noise frames a louder tone, so the silence detector
 * hears speech followed by silence. The tests drive the bubble through permission results,
 * notification actions and button clicks. They then check its status text, what the page received,
 * that the outbox is empty, and that the micro cache folder holds no file.
 */
package app.nuova;

import static app.nuova.Aide.ctx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;

import app.nuova.doublures.BackendFcm;
import app.nuova.doublures.Micro;
import app.nuova.doublures.PageCoach;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** La bulle vocale : enregistrer, s'arrêter sur le silence, vérifier l'accord, envoyer. */
@RunWith(RobolectricTestRunner.class)
public class BulleTest {

    @Before
    public void avant() throws Exception {
        Aide.hoteNeuf();
        // Contract 1 lets the bubble record; the no-contract test overwrites it with 0.
        Reglages.contrat(ctx(), 1);
    }

    /** Un WAV de 16 kHz : un peu de souffle, une voix de `parole` s, puis `silence` s de souffle. */
    static void entendre(double parole, double silence) throws Exception {
        // At this rate, n covers 0.3 s of leading noise plus the speech and the silence. For
        // example, entendre(1.0, 3.0) gives (0.3 + 1 + 3) * 16000 = 68800 samples.
        int f = 16000;
        int n = (int) ((0.3 + parole + silence) * f);
        // The buffer holds a 44-byte RIFF header plus two bytes per 16-bit mono sample.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // The header fields follow in order: the RIFF size (36 plus the data size), a 16-byte fmt
        // chunk, PCM format 1, one channel, the rate, a byte rate of 2*f, a block align of 2, 16
        // bits per sample, then the data size.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(f).putInt(2 * f).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            double t = i / (double) f;
            // This is a 220 Hz sine at amplitude 12000 during the speech window and 300 elsewhere,
            // so only the window rises above the detector's threshold.
            b.putShort((short) ((t >= 0.3 && t < 0.3 + parole ? 12000 : 300) * Math.sin(2 * Math.PI * 220 * t)));
        }
        File wav = new File(ctx().getCacheDir(), "son.wav");
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(b.array());
        }
        // The stub serves this file as what the microphone hears next.
        Micro.entendre(wav);
    }

    private static String texte(BulleActivity b, int id) {
        return ((TextView) b.findViewById(id)).getText().toString();
    }

    private static BulleActivity bulle(Intent i) {
        BulleActivity b = Robolectric.buildActivity(BulleActivity.class, i).setup().get();
        Aide.idle();
        return b;
    }

    @Test
    public void uneNoteParleeSArreteSurLeSilenceEtPartChezLeCoach() throws Exception {
        Aide.fcmEtNotifs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        entendre(1.0, 3.0);
        Notifs.creerCanaux(ctx());
        // A delivered FCM message for question q_1234 posts a notification tagged nuova-q_1234,
        // and its second action starts the bubble.
        BackendFcm.livrer(Map.of("v", "1", "type", "tout_mange", "q", "q_1234"));
        NotificationManager nm = ctx().getSystemService(NotificationManager.class);
        shadowOf(nm).getNotification("nuova-q_1234", Notifs.ID).actions[1].actionIntent.send();
        // The bubble is built from the intent that the action's PendingIntent actually started.
        BulleActivity b = bulle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Textes.ECOUTE_TITRE, texte(b, R.id.bulle_titre));

        // One second of speech followed by three of silence should end the recording on silence
        // and send it; 15 s of real time leaves room for the background send.
        assertTrue(Aide.attendre(15_000, () -> ("✓ " + Textes.envoye("giulia")).equals(texte(b, R.id.bulle_etat))));
        // The page is asked exactly once to check the voice before the note goes out.
        assertTrue(Aide.compte("verifier_voix") == 1);
        assertEquals("q_1234", Aide.recu("envoyer").optString("q"));
        assertEquals("audio/webm", Aide.recu("envoyer").optString("mime"));
        assertFalse(Aide.recu("envoyer").optString("audio").isEmpty());
        // After success, the outbox is empty and the headless page has been released.
        assertTrue(Boite.vide(ctx()));
        assertTrue(Aide.attendre(3000, b::isFinishing));
        assertFalse(PontSansEcran.occupee());
    }

    @Test
    public void uneRotationPendantQuElleParleGardeCeQuiEstDejaDit() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<BulleActivity> c =
                Robolectric.buildActivity(BulleActivity.class, new Intent(ctx(), BulleActivity.class)).setup();
        entendre(1.5, 3.0);
        // About a second of real time passes, so recording is under way in the middle of the
        // speech when the rotation happens.
        Aide.attendre(1000, () -> false);
        // recreate destroys and rebuilds the activity, and the recording must carry on across it.
        c.recreate();
        BulleActivity b = c.get();
        assertTrue(Aide.attendre(15_000, () -> ("✓ " + Textes.envoye("giulia")).equals(texte(b, R.id.bulle_etat))));
        // La note commence par le souffle d'avant sa voix : rien de ce qu'elle a dit n'est perdu.
        ByteBuffer audio = ByteBuffer.wrap(Base64.decode(Aide.recu("envoyer").optString("audio"), Base64.DEFAULT))
                .order(ByteOrder.LITTLE_ENDIAN);
        int crete = 0;
        // The first 3200 samples are 0.2 s at 16 kHz; a peak under 1000 means they are the
        // amplitude-300 noise, not the 12000 tone.
        for (int i = 0; i < 3200; i++) crete = Math.max(crete, Math.abs(audio.getShort()));
        assertTrue(crete < 1000);
    }

    @Test
    public void leCoachALeDernierMotSurLAccord() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each case sets which check the page fails and the screen extra MainActivity should get:
        // refused consent opens "consentement", and not being enrolled sends no screen.
        String[][] cas = {{"consentement", "consentement"}, {"pas_inscrite", null}};
        for (String[] k : cas) {
            Aide.oublierLesPages();
            PageCoach.reinitialiser();
            // Each flag is false only in its own case, so every case fails on exactly one check.
            PageCoach.consentement = !"consentement".equals(k[0]);
            PageCoach.inscrite = !"pas_inscrite".equals(k[0]);
            // Twenty seconds of speech keeps the recording going, so the bubble can end only
            // because of the page's answer.
            entendre(20, 0);
            BulleActivity b = bulle(new Intent(ctx(), BulleActivity.class));
            assertTrue(Aide.attendre(3000, b::isFinishing));
            Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
            assertEquals(k[1], app.getStringExtra(MainActivity.EXTRA_ECRAN));
            // An aborted recording leaves no file in the micro cache folder.
            assertEquals(0, new File(ctx().getCacheDir(), "micro").list().length);
            assertTrue(Boite.vide(ctx()));
        }
        Aide.oublierLesPages();
        PageCoach.reinitialiser();
        // With every check passing, the bubble keeps recording after its single check, and only
        // the cancel button ends it.
        BulleActivity b = bulle(new Intent(ctx(), BulleActivity.class));
        assertTrue(Aide.attendre(3000, () -> Aide.compte("verifier_voix") == 1));
        Aide.attendre(500, () -> false);
        assertFalse(b.isFinishing());
        ((Button) b.findViewById(R.id.bulle_annuler)).performClick();
        assertTrue(b.isFinishing());
        assertEquals(0, new File(ctx().getCacheDir(), "micro").list().length);
    }

    @Test
    public void unArretAvantTouteParoleNeConfieRien() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Speech starts only at 0.3 s, so an immediate send means nothing has been heard yet.
        entendre(20, 0);
        BulleActivity b = bulle(new Intent(ctx(), BulleActivity.class));
        ((Button) b.findViewById(R.id.bulle_envoyer)).performClick();
        assertEquals(Textes.RIEN_ENTENDU, texte(b, R.id.bulle_etat));
        assertTrue(Boite.vide(ctx()));
        assertEquals(0, new File(ctx().getCacheDir(), "micro").list().length);
    }

    @Test
    public void leMicroRefuseProposeLesReglages() {
        BulleActivity b = bulle(new Intent(ctx(), BulleActivity.class));
        ShadowActivity.PermissionsRequest demande = shadowOf(b).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, demande.requestedPermissions[0]);
        // This plays the system dialog returning a denial.
        b.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Textes.MICRO_REFUSE, texte(b, R.id.bulle_etat));
        assertEquals(Textes.BOUTON_FERMER, texte(b, R.id.bulle_annuler));
        ((Button) b.findViewById(R.id.bulle_envoyer)).performClick();
        Intent reglages = shadowOf(b).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, reglages.getAction());
        assertEquals("package:app.nuova", reglages.getDataString());
        assertTrue(b.isFinishing());
    }

    @Test
    public void sansContratLaBulleOuvreLAppSurLOngletDuCoach() {
        // Without a contract, the bubble never asks for the microphone: it hands over to the app
        // on the coach tab with the micro flag set.
        Reglages.contrat(ctx(), 0);
        BulleActivity b = bulle(new Intent(ctx(), BulleActivity.class));
        assertEquals(Textes.ECOUTE_AIDE, texte(b, R.id.bulle_aide));
        assertEquals(Textes.BOUTON_ENVOYER, texte(b, R.id.bulle_envoyer));
        Intent app = shadowOf(b).getNextStartedActivity();
        assertEquals("giulia", app.getStringExtra(MainActivity.EXTRA_ONGLET));
        assertTrue(app.getBooleanExtra(MainActivity.EXTRA_MICRO, false));
        assertTrue(b.isFinishing());
        assertNull(shadowOf(b).getLastRequestedPermission());
    }
}
