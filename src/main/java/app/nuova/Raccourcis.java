package app.nuova;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

/**
 * Raccourci dynamique « Parler à … » : un appui long sur l'icône ouvre la bulle.
 * Un échec de publication est ignoré : jamais de crash.
 */
final class Raccourcis {

    private Raccourcis() {
    }

    /** Identifiant stable du raccourci, indépendant de son libellé. */
    static final String PARLER = "parler";

    /**
     * Publie le raccourci du coach `coach`. Sans coach connu, ne publie rien.
     */
    static void publier(Context ctx, String coach) {
        // Only the two known coaches get a shortcut; any other value, null included, publishes
        // nothing.
        if (!"giulia".equals(coach) && !"luca".equals(coach)) {
            return;
        }
        Intent i = new Intent(ctx, BulleActivity.class).setAction(Intent.ACTION_VIEW);
        String libelle = Textes.raccourciParler(coach);
        String nom = TextesNotif.nomDuCoach(coach);
        // The fixed id means publishing for another coach replaces the shortcut instead of adding
        // one.
        ShortcutInfoCompat s = new ShortcutInfoCompat.Builder(ctx, PARLER)
                .setShortLabel(nom)
                .setLongLabel(libelle)
                .setIcon(IconCompat.createWithResource(ctx, R.drawable.ic_raccourci_micro))
                .setIntent(i)
                .setRank(0)
                .build();
        try {
            // Any RuntimeException from publishing is swallowed, leaving any previously published
            // shortcut in place.
            ShortcutManagerCompat.pushDynamicShortcut(ctx, s);
        } catch (RuntimeException e) {
        }
    }
}
