/*
 * Unit tests of DetecteurSilence without Android: amplitude readings are fed in with explicit
 * millisecond timestamps, and each call returns a decision. They pin down the threshold bounds,
 * that a lone peak is not speech, the stop after 8 s with no speech, the stop after 1.5 s of
 * silence following speech, and the stop at DUREE_MAX_MS.
 */
package app.nuova;

import static app.nuova.DetecteurSilence.Decision.ARRETER_DUREE;
import static app.nuova.DetecteurSilence.Decision.ARRETER_RIEN;
import static app.nuova.DetecteurSilence.Decision.ARRETER_SILENCE;
import static app.nuova.DetecteurSilence.Decision.CONTINUER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DetecteurSilenceTest {

    /** Lectures toutes les 100 ms à partir de `debut` ; rend la dernière décision. */
    private static DetecteurSilence.Decision lire(DetecteurSilence d, long debut, int... amplitudes) {
        // The result stays null only if no amplitudes are passed.
        DetecteurSilence.Decision r = null;
        for (int i = 0; i < amplitudes.length; i++) r = d.echantillon(debut + 100L * i, amplitudes[i]);
        return r;
    }

    @Test
    public void leSeuilSuitLeFondDeBruitEntreSesBornes() {
        DetecteurSilence d = new DetecteurSilence();
        d.echantillon(0, 0);
        assertEquals(DetecteurSilence.SEUIL_MIN, d.seuil());
        d.echantillon(100, 1000);
        // A reading of 1000 yields a threshold of 2500, and a later 500 brings it back to the
        // minimum, so the threshold follows readings downwards as well as upwards.
        assertEquals(2500, d.seuil());
        d.echantillon(200, 500);
        assertEquals(DetecteurSilence.SEUIL_MIN, d.seuil());
        DetecteurSilence fort = new DetecteurSilence();
        // A reading of 40000, beyond any 16-bit amplitude, pins the threshold at its maximum.
        fort.echantillon(0, 40000);
        assertEquals(DetecteurSilence.SEUIL_MAX, fort.seuil());
    }

    @Test
    public void uneCreteSeuleNEstPasDeLaParoleEtHuitSecondesSansParoleArretent() {
        DetecteurSilence d = new DetecteurSilence();
        // A single reading above the threshold, between two quiet ones, does not count as speech.
        assertEquals(CONTINUER, lire(d, 0, 300, 9000, 300));
        assertFalse(d.aEntenduDeLaParole());
        // This is the boundary pair: 7999 ms continues and 8000 ms stops with nothing heard.
        assertEquals(CONTINUER, d.echantillon(7999, 300));
        assertEquals(ARRETER_RIEN, d.echantillon(8000, 300));
    }

    @Test
    public void unSilenceDUneSecondeEtDemieApresLaParoleArrete() {
        DetecteurSilence d = new DetecteurSilence();
        // Two loud readings in a row count as speech; the last one is at 200 ms.
        assertEquals(CONTINUER, lire(d, 0, 300, 9000, 9000));
        assertTrue(d.aEntenduDeLaParole());
        // Silence is timed from the last loud reading at 200 ms: 1699 is 1499 ms later and
        // continues, while 1700 is exactly 1500 ms later and stops.
        assertEquals(CONTINUER, d.echantillon(1699, 300));
        assertEquals(ARRETER_SILENCE, d.echantillon(1700, 300));
    }

    @Test
    public void deuxMinutesDeParoleArretent() {
        DetecteurSilence parle = new DetecteurSilence();
        lire(parle, 0, 300, 9000, 9000);
        // A loud reading every second keeps silence from ever triggering, so only the length limit
        // can end the recording.
        for (long t = 300; t < DetecteurSilence.DUREE_MAX_MS; t += 1000) parle.echantillon(t, 9000);
        assertEquals(CONTINUER, parle.echantillon(DetecteurSilence.DUREE_MAX_MS - 1, 9000));
        assertEquals(ARRETER_DUREE, parle.echantillon(DetecteurSilence.DUREE_MAX_MS, 9000));
    }
}
