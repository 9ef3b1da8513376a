package app.nuova;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Le pont natif de Nuova, par addWebMessageListener : le listener n'est enregistré que pour
 * l'origine de l'app, et seuls les messages du cadre principal sont acceptés.
 *
 * Plusieurs vues peuvent parler : la vue PRINCIPALE et la vue sans écran. Chacune a son canal.
 * Un message qui porte un id va à l'écouteur qui attend cet id ; les autres ne remontent à
 * l'hôte principal que s'ils viennent de la vue principale.
 */
public final class Pont {

    /**
     * Must stay equal to the host in ORIGINE: estOrigine compares against HOTE, while the listener
     * is registered with ORIGINES.
     */
    public static final String HOTE = "coach-web.example";

    public static final String ORIGINE = "https://coach-web.example";

    /**
     * Passed to addWebMessageListener, so the WebView exposes NOM_JS only to frames of exactly
     * this origin.
     */
    private static final Set<String> ORIGINES = Collections.singleton(ORIGINE);

    /** Nom de l'objet JS exposé à la page. */
    public static final String NOM_JS = "NuovaAndroid";

    /** Adresse chargée par les vues. */
    public static final String URL_APP = ORIGINE + "/";

    /** Version du contrat page ↔ app connue de l'app. */
    public static final int CONTRAT = 1;

    /** Au-delà de cette taille, le message est ignoré. */
    private static final int TAILLE_MAX_MESSAGE = 64 * 1024;

    /** Le consommateur reçoit le message décodé. */
    public interface Ecouteur {
        void surMessage(JSONObject message);
    }

    /**
     * Null until definirHotePrincipal is called; until then, main-view messages without a waited
     * id are dropped.
     */
    private static Ecouteur hotePrincipal;

    private static Canal principal;

    /** Commande demandée avant que le canal principal soit prêt. */
    private static final List<JSONObject> COMMANDES_EN_ATTENTE = new ArrayList<>();

    /** Écouteurs des réponses attendues, par id. */
    private static final Map<String, Ecouteur> PAR_ID = new HashMap<>();

    private Pont() {
    }

    public static boolean disponible() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
    }

    /** L'hôte de l'app en https, port 443 explicite inclus — rien d'autre. */
    public static boolean estOrigine(Uri u) {
        return u != null
                && "https".equals(u.getScheme())
                && HOTE.equals(u.getHost())
                && (u.getPort() == -1 || u.getPort() == 443);
    }

    /** Une des vues qui savent parler. */
    public static final class Canal {
        final Context ctx;
        /** Vue principale : seule à remonter ses messages à l'hôte principal. */
        final boolean principal;
        JavaScriptReplyProxy proxy;
        boolean pret;
        long pretLe;
        boolean inscrite;
        String coach;
        final List<Runnable> quandPret = new ArrayList<>();

        Canal(Context ctx, boolean principal) {
            // Canals are held in static fields, so keeping the application context avoids holding
            // on to an Activity.
            this.ctx = ctx.getApplicationContext();
            this.principal = principal;
        }

        public boolean estPret() {
            // pret alone is not enough, because pageDemarree clears the proxy on every navigation.
            return pret && proxy != null;
        }

        public boolean inscrite() {
            return inscrite;
        }

        public String coach() {
            return coach;
        }
    }

    /** Branche une vue au pont. */
    static Canal brancher(WebView vue, boolean principal) {
        Canal canal = new Canal(vue.getContext(), principal);
        // A later main branching replaces this one, and principal() no longer returns the older
        // canal.
        if (principal) {
            Pont.principal = canal;
        }
        if (!disponible()) {
            // WebView trop ancienne : le canal existe mais ne recevra aucun message.
            return canal;
        }
        WebViewCompat.addWebMessageListener(vue, NOM_JS, ORIGINES,
                (view, message, origine, cadrePrincipal, proxy) -> {
                    // Checked again here despite ORIGINES: cadrePrincipal is false for iframes,
                    // and the scheme, host and port must pass estOrigine.
                    if (!cadrePrincipal || !estOrigine(origine)) {
                        return; // seul le cadre principal de l'app, en https, est écouté
                    }
                    String chaine = message.getData();
                    // Length counts chars, not bytes: at most 65 536.
                    if (chaine == null || chaine.length() > TAILLE_MAX_MESSAGE) {
                        return;
                    }
                    JSONObject m;
                    try {
                        m = new JSONObject(chaine);
                    } catch (JSONException e) {
                        return;
                    }
                    recevoir(canal, m, proxy);
                });
        return canal;
    }

    /** Le consommateur des messages de la vue PRINCIPALE. */
    static void definirHotePrincipal(Ecouteur ecouteur) {
        hotePrincipal = ecouteur;
    }

    /** Une navigation démarre : l'ancien canal n'existe plus, le prochain n'est pas encore là. */
    static void pageDemarree(Canal canal) {
        if (canal == null) {
            return;
        }
        // Until the next "pret", dire refuses to send and quandPret queues its actions.
        canal.pret = false;
        canal.proxy = null;
        // quandPret survit : les actions en attente valent pour la prochaine page.
    }

    private static void recevoir(Canal canal, JSONObject m, JavaScriptReplyProxy proxy) {
        // A missing type gives "", which is handled as an ordinary message.
        String type = m.optString("type", "");
        if ("pret".equals(type)) {
            // Each "pret" takes the proxy of the document that sent it.
            canal.proxy = proxy;
            canal.pret = true;
            canal.pretLe = System.currentTimeMillis();
            canal.inscrite = m.optBoolean("inscrite", false);
            // Niveau de contrat annoncé par la page, mémorisé tel quel.
            int contrat = m.optInt("contrat", 0);
            Reglages.contrat(canal.ctx, contrat);

            // Le coach annoncé par la page n'est retenu que s'il est connu.
            String coach = m.optString("coach", "");
            // An unknown or missing coach keeps the previous canal.coach and the stored value.
            if ("giulia".equals(coach) || "luca".equals(coach)) {
                canal.coach = coach;
                Reglages.coach(canal.ctx, coach);
            }

            // D'abord les actions en attente du "pret", puis, sur la vue principale, la
            // commande en attente et l'hôte principal.
            List<Runnable> attente = new ArrayList<>(canal.quandPret);
            // Copied and cleared before running, so each action runs once. Since pret is now true,
            // quandPret calls made during the loop run at once.
            canal.quandPret.clear();
            for (Runnable r : attente) {
                r.run();
            }
            if (canal.principal) {
                // Holds at most one command (see commandePrincipale). If dire fails here, the
                // command is dropped, not queued again.
                List<JSONObject> cmd = new ArrayList<>(COMMANDES_EN_ATTENTE);
                COMMANDES_EN_ATTENTE.clear();
                for (JSONObject x : cmd) {
                    dire(canal, x);
                }
                if (hotePrincipal != null) {
                    // The host sees the "pret" message after the queued actions and the command.
                    hotePrincipal.surMessage(m);
                }
            }
            return;
        }
        // Tout autre message met à jour le proxy du canal qui vient de parler.
        if (proxy != null) {
            canal.proxy = proxy;
        }
        String id = m.optString("id", "");
        // An empty id skips the lookup. A waited id wins over the main host, and a secondary
        // view's message with no waited id goes nowhere.
        Ecouteur ciblé = id.isEmpty() ? null : PAR_ID.get(id);
        if (ciblé != null) {
            // The listener stays registered until oublier, so several replies with the same id all
            // reach it.
            ciblé.surMessage(m);
        } else if (canal.principal && hotePrincipal != null) {
            hotePrincipal.surMessage(m);
        }
    }

    /** Envoie à la page par son canal, s'il est prêt. */
    static boolean dire(Canal canal, JSONObject message) {
        if (canal == null || !canal.estPret()) {
            return false;
        }
        try {
            canal.proxy.postMessage(message.toString());
            return true;
        } catch (RuntimeException e) {
            return false; // page déchargée entre les deux
        }
    }

    /** Répond par le dernier proxy connu du canal, même si la page n'a pas dit "pret". */
    static boolean direSurProxy(Canal canal, JSONObject message) {
        // The proxy is null again after pageDemarree, so this only reaches the current document,
        // once it has sent any message.
        if (canal == null || canal.proxy == null) {
            return false;
        }
        try {
            canal.proxy.postMessage(message.toString());
            return true;
        } catch (RuntimeException e) {
            return false; // page déchargée entre les deux
        }
    }

    /** Exécute une action tout de suite si le canal est prêt, sinon au prochain "pret". */
    static void quandPret(Canal canal, Runnable action) {
        // When ready, the action runs synchronously in the caller.
        if (canal.estPret()) {
            action.run();
        } else {
            canal.quandPret.add(action);
        }
    }

    /** Les réponses à CET id iront à CET écouteur. */
    static void attendre(String id, Ecouteur ecouteur) {
        // A second call with the same id replaces the previous listener.
        PAR_ID.put(id, ecouteur);
    }

    static void oublier(String id) {
        PAR_ID.remove(id);
    }

    // ---------------------------------------------------------------------------------------
    // Accès au canal principal.
    // ---------------------------------------------------------------------------------------

    /** Canal principal s'il existe ET est prêt, sinon null. */
    static Canal principalPret() {
        return (principal != null && principal.estPret()) ? principal : null;
    }

    /** Le canal principal (même non prêt), ou null. */
    static Canal principal() {
        return principal;
    }

    /** Envoie une commande au canal principal s'il est prêt ; sinon elle remplace la commande
        en attente, envoyée au prochain "pret". */
    static void commandePrincipale(JSONObject message) {
        // dire returns false for a null canal. The queue keeps only the latest command, since
        // older ones are cleared.
        if (!dire(principalPret(), message)) {
            COMMANDES_EN_ATTENTE.clear();
            COMMANDES_EN_ATTENTE.add(message);
        }
    }

    /** Oublie le canal principal quand sa vue est fermée. */
    static void principalFerme(Canal canal) {
        // Only clears when it is the same canal, so closing an older view does not drop a newer
        // main one.
        if (principal == canal) {
            principal = null;
        }
    }
}
