package app.nuova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

/**
 * Reçoit les actions des notifications (« Oui », réponse écrite). Les extras sont validés
 * avant tout usage ; un id de question invalide fait tout ignorer.
 */
public class RecepteurActions extends BroadcastReceiver {

    static final String EXTRA_Q = "q";
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_JETON = "jeton";
    static final String OUI = "app.nuova.action.OUI";
    static final String ECRIRE = "app.nuova.action.ECRIRE";
    /** Coach de la notification, repris pour l'affichage de l'issue. */
    static final String EXTRA_COACH = "coach";

    /** Longueur max d'une réponse écrite ; au-delà, elle est tronquée. */
    private static final int TEXTE_MAX = 2000;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        String q = intent.getStringExtra(EXTRA_Q);
        String tag = intent.getStringExtra(EXTRA_TAG);
        // Validation AVANT tout le reste.
        if (q == null || !q.matches("[A-Za-z0-9_-]{4,64}")) {
            return;
        }
        if (tag == null) {
            // Without an explicit tag, it is derived from the question id.
            tag = Notifs.tagDeQuestion(q);
        }
        if (OUI.equals(action)) {
            String jeton = intent.getStringExtra(EXTRA_JETON);
            // Closed before checking the jeton, so "Oui" always closes the notification.
            Notifs.fermer(ctx, tag);
            // Sans jeton valide, le « Oui » se contente de fermer la notification.
            if (jeton != null && jeton.matches("[0-9a-f]{32}")) {
                Boite.Element e = Boite.nouveau(Boite.REPONSE);
                e.q = q;
                e.jeton = jeton;
                e.reponse = "oui";
                try {
                    Boite.ajouter(ctx, e, null);
                    TravailEnvoi.lancer(ctx);
                } catch (Exception ex) {
                    // Mise en boîte impossible : rien à faire ici, la notification est fermée.
                }
            }
            return;
        }
        if (ECRIRE.equals(action)) {
            Bundle r = RemoteInput.getResultsFromIntent(intent);
            CharSequence saisi = r == null ? null : r.getCharSequence(Notifs.CLE_REPONSE);
            // Whitespace-only input counts as empty.
            String texte = saisi == null ? "" : saisi.toString().trim();
            if (texte.isEmpty()) {
                Notifs.fermer(ctx, tag); // réponse vide : la notification se referme
                return;
            }
            if (texte.length() > TEXTE_MAX) {
                // Counts UTF-16 units: the first 2000 are kept.
                texte = texte.substring(0, TEXTE_MAX);
            }
            String coachNotif = intent.getStringExtra(EXTRA_COACH);
            Boite.Element e = Boite.nouveau(Boite.TEXTE);
            e.texte = texte;
            e.q = q;
            e.notifTag = tag;
            boolean enBoite = false;
            try {
                Boite.ajouter(ctx, e, null);
                enBoite = true;
                // The element is boxed first, then the notification is updated, then sending is
                // launched.
                if (BulleActivity.enLigne(ctx)) {
                    // En ligne : l'envoi en cours s'affiche sur la notification elle-même.
                    Notifs.envoiEnCoursSur(ctx, tag, coachNotif);
                } else {
                    // Hors ligne : le message est déjà mis en boîte → « mis de côté » direct.
                    Notifs.issue(ctx, e, Suivi.Etat.DE_COTE, coachNotif);
                }
                // Any exception from the calls above lands in the catch, including after ajouter
                // has succeeded.
                TravailEnvoi.lancer(ctx);
            } catch (Exception ex) {
                // Rien n'a pu être enregistré : on demande d'ouvrir l'app. Déjà en boîte, le
                // message est mis de côté et partira à la prochaine relance.
                Notifs.issue(ctx, e, enBoite ? Suivi.Etat.DE_COTE : Suivi.Etat.OUVRIR_APP, coachNotif);
            }
        }
    }
}
