/*
 * Fixed French strings for the native interface, kept as constants with accented characters
 * written as Unicode escapes, plus two helpers that build coach-specific text by delegating to
 * TextesNotif. Only envoye guards against an unknown coach, by falling back to a neutral wording.
 */
package app.nuova;

/**
 * Chaînes de l'interface native.
 */
public final class Textes {

    public static final String BOUTON_ANNULER = "Annuler";
    public static final String BOUTON_ENVOYER = "Envoyer";
    public static final String BOUTON_FERMER = "Fermer";
    public static final String BOUTON_OUVRIR = "Ouvrir Nuova";
    public static final String BOUTON_REGLAGES = "R\u00e9glages";
    public static final String CANAL_CONFIRMATIONS = "Confirmations d\u2019envoi";
    public static final String CANAL_CONFIRMATIONS_DESCRIPTION = "Un mot discret quand ton message est bien parti.";
    public static final String CANAL_RAPPELS = "Rappels";
    public static final String CANAL_RAPPELS_DESCRIPTION = "Une question de ton coach quand ta r\u00e9ponse lui manque.";
    public static final String CONSENTEMENT_VOIX = "La dict\u00e9e vocale passe par un service aux \u00c9tats-Unis. Active le partage dans Moi, rubrique Confidentialit\u00e9, pour l'utiliser.";
    /**
     * Several constants from here on share their names with Suivi.Etat values (DE_COTE,
     * OUVRIR_APP, PAS_COMPRIS, PAS_INSCRITE, TROP_TARD), one message per issue of a send.
     */
    public static final String DE_COTE = "Je garde \u00e7a de c\u00f4t\u00e9, je m\u2019en occupe d\u00e8s que possible.";
    public static final String ECOUTE_AIDE = "Parle, j\u2019envoie d\u00e8s que tu t\u2019arr\u00eates.";
    public static final String ECOUTE_TITRE = "Je t\u2019\u00e9coute";
    public static final String ENVOI_EN_COURS = "Envoi en cours\u2026";
    public static final String MESSAGE_ENVOYE_NEUTRE = "Message bien envoy\u00e9.";
    public static final String MICRO_REFUSE = "Pour m\u2019envoyer un vocal, autorise le micro pour Nuova.";
    public static final String OUVRIR_APP = "Ouvre Nuova pour continuer.";
    public static final String PASSAGE_NON = "Non, je commence";
    public static final String PASSAGE_OUI = "R\u00e9cup\u00e9rer mes donn\u00e9es";
    public static final String PASSAGE_SANS_NAVIGATEUR = "Aucun navigateur ne peut ouvrir ta Nuova habituelle sur ce t\u00e9l\u00e9phone.";
    public static final String PASSAGE_TEXTE = "R\u00e9cup\u00e8re ton profil, ta semaine, ton journal et tes conversations : ta Nuova habituelle s\u2019ouvre, tu touches \u00ab Passer dans l\u2019app \u00bb, et tout arrive ici.";
    public static final String PASSAGE_TITRE = "Tu as d\u00e9j\u00e0 Nuova sur ce t\u00e9l\u00e9phone ?";
    public static final String PAS_COMPRIS = "Je n\u2019ai pas r\u00e9ussi \u00e0 t\u2019entendre. Tu peux r\u00e9essayer ?";
    public static final String PAS_INSCRITE = "Termine ton inscription dans Nuova, puis je t\u2019\u00e9coute.";
    public static final String RIEN_ENTENDU = "Je n\u2019ai rien entendu. Tu peux r\u00e9essayer ?";
    public static final String TROP_TARD = "Ton message n\u2019a pas pu partir \u00e0 temps. Tu peux me le redire quand tu veux.";

    private Textes() {
    }

    /** Libellé long du raccourci « Parler à … ». */
    public static String raccourciParler(String coach) {
        // No coach check happens here, so the display name depends entirely on what
        // TextesNotif.nomDuCoach does with the value. Raccourcis.publier only calls this after it
        // has accepted "giulia" or "luca".
        return "Parler \u00e0 " + TextesNotif.nomDuCoach(coach);
    }

    /** Confirmation d'envoi propre au coach, ou neutre si le coach est inconnu. */
    public static String envoye(String coach) {
        // The same two known coaches as in Reglages and Pont get their own confirmation. Null, an
        // empty string or any other value skips TextesNotif and returns MESSAGE_ENVOYE_NEUTRE, so
        // a missing coach still yields a readable message.
        if ("giulia".equals(coach) || "luca".equals(coach)) {
            return TextesNotif.confirmation(coach);
        }
        return MESSAGE_ENVOYE_NEUTRE;
    }

}
