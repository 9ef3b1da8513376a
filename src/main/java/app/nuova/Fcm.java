package app.nuova;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Le jeton Firebase Cloud Messaging de ce téléphone. Optionnel : sans
 * Firebase configuré, le jeton rendu est null.
 */
final class Fcm {

  private Fcm() {}

  /** Firebase est-il initialisé dans l'appli ? */
  static boolean disponible(Context ctx) {
    try {
      // getApps is empty when Firebase was never initialised. A throw counts as unavailable too.
      return !FirebaseApp.getApps(ctx).isEmpty();
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Le jeton si on l'obtient, null autrement — {@code rappel} est toujours
   * appelé. Un jeton obtenu est aussi mis en cache dans les réglages.
   */
  static void jeton(Context ctx, Rappel rappel) {
    if (!disponible(ctx)) {
      rappel.jeton(null);
      return;
    }
    try {
      // Auto-init is enabled so getToken can produce a token.
      FirebaseMessaging.getInstance().setAutoInitEnabled(true);
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(tâche -> {
        String j = tâche.isSuccessful() ? tâche.getResult() : null;
        // Only a real token overwrites the cached one.
        if (j != null) Reglages.jetonFcm(ctx, j);
        rappel.jeton(j);
      });
    } catch (RuntimeException e) {
      // rappel is called on every path, here synchronously.
      rappel.jeton(null);
    }
  }

  interface Rappel { void jeton(String jeton); }
}
