package app.nuova;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

/**
 * Le « passage » : la première ouverture de l'app propose de récupérer les
 * données depuis la Nuova web habituelle. Celle-ci s'ouvre dans le navigateur,
 * puis revient par un lien nuova://passage portant un id et une clé, que je
 * charge dans la page de l'app.
 */
final class Passage {

  /** Délai de validité d'une demande de passage. */
  static final long FENETRE_MS = 30L * 60L * 1000L;

  static final String HOTE_PASSAGE = "passage";

  private Passage() {}

  /**
   * Traite un intent venu du lien de retour de l'ancienne Nuova.
   * @return true s'il était bien un lien de passage (qu'il soit honoré ou rejeté) :
   *         l'intent ne doit alors pas être relu comme un raccourci.
   */
  static boolean recevoir(Activity a, Intent i, WebView vue) {
    Uri u = i != null ? i.getData() : null;
    if (u == null || !"nuova".equals(u.getScheme())) return false;
    String id = i.getStringExtra("id");
    String cle = i.getStringExtra("cle");
    // Consommé : un retour arrière ne rejoue pas un passage.
    i.setData(null);
    i.removeExtra("id");
    i.removeExtra("cle");
    if (!HOTE_PASSAGE.equals(u.getHost())) return true;

    // Le lien n'est accepté que dans les 30 minutes suivant la demande.
    long demande = Reglages.passageDemandeLe(a);
    long maintenant = System.currentTimeMillis();
    // A value of 0 or below means no pending request. maintenant < demande rejects a clock that
    // moved backwards. The window is 30 × 60 × 1000 = 1,800,000 ms.
    if (demande <= 0 || (maintenant - demande) > FENETRE_MS || maintenant < demande) return true;

    // Allowlist en forme : un id hexadécimal de 32 caractères et une clé
    // base64url 43 caractères. Rien d'autre n'entre dans l'URL (pas d'injection).
    if (id == null || !id.matches("[0-9a-f]{32}")
        || cle == null || !cle.matches("[A-Za-z0-9_-]{43}")) return true;

    // Demande consommée avant le chargement : un seul import.
    Reglages.passageDemandeLe(a, 0L);
    // Décision actée : plus besoin de re-proposer « déjà Nuova ? ».
    Reglages.passageDecide(a, true);

    // The request is already spent here, even though nothing gets loaded.
    if (vue == null) return true; // pas de page où déposer le passage
    // La page reçoit l'id et la clé dans le fragment.
    String web = "https://accueil.example/?passage_app=1#passage=" + id + "." + cle;
    // The load is queued on the view's thread instead of running inside the intent handling.
    vue.post(() -> vue.loadUrl(web));
    return true;
  }

  /** Pose la question tant qu'aucune décision n'a été prise. */
  static void proposerSiBesoin(Activity a) {
    if (Reglages.passageDecide(a)) return;
    new AlertDialog.Builder(a)
        .setTitle(Textes.PASSAGE_TITRE)
        .setMessage(Textes.PASSAGE_TEXTE)
        .setCancelable(true)
        .setPositiveButton(Textes.PASSAGE_OUI, (d, w) -> ouvrirSaNuova(a))
        .setNegativeButton(Textes.PASSAGE_NON, (d, w) -> Reglages.passageDecide(a, true))
        .show();
  }

  /** Note l'heure de la demande et ouvre la Nuova web dans le navigateur. */
  private static void ouvrirSaNuova(Activity a) {
    // This timestamp opens the window that recevoir checks. Refusing the dialog leaves it unset,
    // so any later link is rejected.
    Reglages.passageDemandeLe(a, System.currentTimeMillis());
    Intent v = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accueil.example/?passage=1"));
    v.addCategory(Intent.CATEGORY_BROWSABLE);
    v.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      a.startActivity(v);
    } catch (ActivityNotFoundException e) {
      new AlertDialog.Builder(a)
          .setMessage(Textes.PASSAGE_SANS_NAVIGATEUR)
          .setPositiveButton(Textes.BOUTON_FERMER, null)
          .show();
    }
  }
}
