package app.nuova;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Réglages mémorisés du côté natif.
 */
final class Reglages {

    private Reglages() {
    }

    private static SharedPreferences p(Context ctx) {
        // All native settings share this one private file.
        return ctx.getApplicationContext().getSharedPreferences("nuova_app", Context.MODE_PRIVATE);
    }

    // ---------- Coach ---------------------------------------------------------------------

    /** Coach mémorisé, ou null. */
    static String coach(Context ctx) {
        // Null when never stored.
        return p(ctx).getString("coach", null);
    }

    /** Mémorise le coach — uniquement un coach connu. */
    static void coach(Context ctx, String coach) {
        // Any other value is ignored without error, and the previous one is kept.
        if ("giulia".equals(coach) || "luca".equals(coach)) {
            p(ctx).edit().putString("coach", coach).apply();
        }
    }

    // ---------- Passage des données --------------------------------------------------------

    /** Horodatage (epoch ms) de la demande de passage, ou 0 si jamais demandé. */
    static long passageDemandeLe(Context ctx) {
        // 0 means never requested.
        return p(ctx).getLong("passage_demande_le", 0L);
    }

    static void passageDemandeLe(Context ctx, long instant) {
        p(ctx).edit().putLong("passage_demande_le", instant).apply();
    }

    /** Vrai une fois le passage décidé. */
    static boolean passageDecide(Context ctx) {
        return p(ctx).getBoolean("passage_decide", false);
    }

    static void passageDecide(Context ctx, boolean decide) {
        p(ctx).edit().putBoolean("passage_decide", decide).apply();
    }

    // ---------- Contrat page ↔ app ---------------------------------------------------------

    /** Vrai si la page a déjà annoncé un contrat d'au moins 1. */
    static boolean contratVu(Context ctx) {
        // Reflects the last announced level, not the highest ever seen.
        return p(ctx).getInt("contrat", 0) >= 1;
    }

    static void contrat(Context ctx, int contrat) {
        // Overwritten on every "pret" of any canal.
        p(ctx).edit().putInt("contrat", contrat).apply();
    }

    // ---------- Jeton FCM -----------------------------------------------------------------

    static String jetonFcm(Context ctx) {
        return p(ctx).getString("jeton_fcm", null);
    }

    static void jetonFcm(Context ctx, String jeton) {
        // apply updates memory at once and writes to disk later.
        p(ctx).edit().putString("jeton_fcm", jeton).apply();
    }

}
