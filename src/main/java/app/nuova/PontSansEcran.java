package app.nuova;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Contact SANS écran : une WebView hors arbre de vues charge la page de l'app et se branche au
 * pont. Réutilisée si elle existe déjà ; DÉTRUITE 45 s après son DERNIER usage, sauf nouvel
 * usage dans l'intervalle.
 *   - SANS "pret" 6 s après la fin du chargement : contrat absent.
 *   - PASSÉE PAR L'INSCRIPTION : la page a navigué vers un chemin « onboarding ».
 */
final class PontSansEcran {

    private static final long CONTRAT_ABSENT_MS = 6_000L;
    private static final long GARDE_MS = 45_000L;

    private PontSansEcran() {
    }

    private static WebView vue;
    private static Pont.Canal canal;
    private static final Handler PRINCIPAL = new Handler(Looper.getMainLooper());
    private static int usages = 0;
    private static boolean versInscription = false;
    /** Fin du dernier chargement, 0 tant qu'il n'est pas fini. */
    private static long chargeeLe = 0L;

    /** Prend un usage de la vue sans écran, la crée au besoin, et rend son canal. */
    static Pont.Canal ouvrir(Context ctx) {
        // Cancelled before counting the use, so a pending destruction cannot destroy a view that
        // is in use again.
        PRINCIPAL.removeCallbacks(DESTRUCTION);
        usages++;
        // A reused view keeps its versInscription and chargeeLe.
        if (vue != null) {
            return canal;
        }
        versInscription = false;
        chargeeLe = 0L;
        // Application context: the view is not in any layout and outlives Activities.
        WebView v = vue = new WebView(ctx.getApplicationContext());
        WebSettings s = v.getSettings();
        s.setJavaScriptEnabled(true);      // la page : sinon rien ne monte
        s.setDomStorageEnabled(true);      // localStorage
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Aucun de ces réglages n'a de raison d'être autorisé sur une vue sans écran.
        s.setGeolocationEnabled(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        v.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so only the app's origin ever loads here.
                return !Pont.estOrigine(request.getUrl()); // hors de l'origine de l'app : bloqué
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // canal may be null after a renderer crash; pageDemarree accepts that.
                Pont.pageDemarree(canal); // nouveau document : le pont est à refaire
                chargeeLe = 0L;
                Uri u = Uri.parse(url);
                String p = u.getPath() == null ? "" : u.getPath();
                // Sticky: only reset when a new view is created in ouvrir.
                if (Pont.estOrigine(u) && p.contains("onboarding")) {
                    versInscription = true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                chargeeLe = System.currentTimeMillis(); // le délai d'absence démarre ici
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Statics are cleared only for the current view. Returning true tells the WebView
                // the crash was handled, so the app process survives.
                if (view == vue) {
                    vue = null;
                    canal = null;
                }
                view.destroy();
                return true;
            }
        });
        canal = Pont.brancher(v, false);
        v.loadUrl(Pont.URL_APP);
        return canal;
    }

    /** Rend un usage : après GARDE_MS sans autre usage, la vue est détruite. */
    static void liberer() {
        // Clamped at 0, so extra calls cannot push the count negative.
        usages = Math.max(0, usages - 1);
        if (usages == 0) {
            PRINCIPAL.removeCallbacks(DESTRUCTION);
            PRINCIPAL.postDelayed(DESTRUCTION, GARDE_MS);
        }
    }

    /** Vrai si la vue existe et sert encore. */
    static boolean occupee() {
        return vue != null && usages > 0;
    }

    static boolean versInscription() {
        return versInscription;
    }

    /** La page est chargée depuis plus de CONTRAT_ABSENT_MS sans avoir dit "pret". */
    static boolean contratAbsent() {
        // Example: if loading finished at t, this becomes true from t + 6001 ms while no "pret"
        // has arrived.
        return vue != null && canal != null && !canal.estPret()
                && chargeeLe > 0L && System.currentTimeMillis() - chargeeLe > CONTRAT_ABSENT_MS;
    }

    static Pont.Canal canal() {
        return canal;
    }

    private static final Runnable DESTRUCTION = PontSansEcran::detruire;

    private static void detruire() {
        // Checked again when the delay fires, because the view may be back in use or already gone.
        if (usages > 0 || vue == null) {
            return; // a resservi entre-temps
        }
        WebView v = vue;
        vue = null;
        canal = null;
        try {
            v.stopLoading();
            v.destroy();
        } catch (RuntimeException e) {
            // jamais propager hors de run() : on avale.
        }
    }
}
