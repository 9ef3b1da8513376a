package app.nuova;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Suivi de l'issue d'un envoi : des écouteurs indexés par id, appelés sur le thread principal.
 */
final class Suivi {

    /** Reçoit l'issue d'un envoi. */
    interface Ecouteur {
        void surEtat(Etat etat, String coach);
    }

    /** Issues possibles d'un envoi. */
    enum Etat {
        ENVOYE,
        DE_COTE,
        CONSENTEMENT,
        PAS_COMPRIS,
        PAS_INSCRITE,
        OUVRIR_APP,
        TROP_TARD
    }

    /**
     * Concurrent map: publier may run on any thread.
     */
    private static final Map<String, Ecouteur> ECOUTEURS = new ConcurrentHashMap<>();
    private static final Handler PRINCIPAL = new Handler(Looper.getMainLooper());

    private Suivi() {
    }

    static void ecouter(String idCanal, Ecouteur ecouteur) {
        // One listener per id; a second call replaces the first.
        ECOUTEURS.put(idCanal, ecouteur);
    }

    static void oublier(String idCanal) {
        ECOUTEURS.remove(idCanal);
    }

    static boolean ecoute(String idCanal) {
        return ECOUTEURS.containsKey(idCanal);
    }

    /** Peut venir de n'importe quel thread : l'écouteur est appelé sur le PRINCIPAL. */
    static void publier(String idCanal, Etat etat, String coach) {
        // The listener is read now. If oublier runs before the posted call, this listener is still
        // called.
        Ecouteur e = ECOUTEURS.get(idCanal);
        if (e != null) {
            PRINCIPAL.post(() -> e.surEtat(etat, coach));
        }
    }

}
