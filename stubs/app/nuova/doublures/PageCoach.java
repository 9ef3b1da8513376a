/*
 * Stands in for a WebView page under Robolectric, where no page runs: each load replays
 * onPageStarted and onPageFinished on the main looper, and a page at the coach origin answers the
 * app from static state that the test sets and that reinitialiser clears between tests.
 */
package app.nuova.doublures;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * DOUBLURE (stubs/) : le côté page de la WebView et la page du coach, https://coach-web.example.
 * Sous Robolectric, aucune page ne tourne. Ici, un chargement joue la navigation comme une
 * WebView (onPageStarted puis onPageFinished) ; une page de l'origine du coach dit ensuite
 * « pret » par l'objet NuovaAndroid, depuis le cadre principal, et répond aux messages de l'app
 * d'après son état, que le run règle. Les pages d'autres origines se chargent sans pont.
 */
@Implements(WebView.class)
public class PageCoach extends ShadowWebView {

    public static final String ORIGINE = "https://coach-web.example";

    // --- État de la page (le compte et la page elle-même), réglé par le run -------------------
    /** Niveau de contrat annoncé ; 0 = une ancienne page qui ne dit jamais « pret ». */
    public static int contrat = 1;
    public static boolean inscrite = true;
    public static String coach = "giulia";
    /** Accord pour la dictée vocale. */
    public static boolean consentement = true;
    public static boolean occupee = false;
    /** Le réseau de la page est coupé. */
    public static boolean reseauCoupe = false;
    /** Un statut d'envoi que le run fait dire à la page (verif_impossible…), ou null. */
    public static String statutImpose = null;
    /** Ce que la page a reçu de l'app, dans l'ordre. */
    public static final List<JSONObject> RECUS = new CopyOnWriteArrayList<>();
    /** Ce qui passe entre la page et l'app, dans les deux sens. */
    public static final List<String> JOURNAL = new CopyOnWriteArrayList<>();

    @Resetter
    public static void reinitialiser() {
        contrat = 1;
        inscrite = true;
        coach = "giulia";
        consentement = true;
        occupee = false;
        reseauCoupe = false;
        statutImpose = null;
        RECUS.clear();
        JOURNAL.clear();
    }

    @RealObject
    private WebView vue;

    private final Handler principal = new Handler(Looper.getMainLooper());
    private final Map<String, Ecoute> ecoutes = new HashMap<>();
    /** Numéro du document affiché : un proxy d'un document remplacé ne porte plus rien. */
    private int document;
    private Proxy proxy;

    private static final class Ecoute {
        final Set<String> regles;
        final WebViewCompat.WebMessageListener ecouteur;

        Ecoute(Set<String> regles, WebViewCompat.WebMessageListener ecouteur) {
            this.regles = regles;
            this.ecouteur = ecouteur;
        }
    }

    public static PageCoach de(WebView vue) {
        return Shadow.extract(vue);
    }

    void ecouter(String nom, Set<String> regles, WebViewCompat.WebMessageListener ecouteur) {
        ecoutes.put(nom, new Ecoute(regles, ecouteur));
    }

    /** L'écouteur que l'app a posé sous ce nom, pour qu'un run parle en page d'un autre cadre. */
    public WebViewCompat.WebMessageListener ecouteur(String nom) {
        Ecoute e = ecoutes.get(nom);
        return e == null ? null : e.ecouteur;
    }

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> entetes) {
        super.loadUrl(url, entetes);
        pushEntryToHistory(url);
        naviguer(url);
    }

    @Override
    @Implementation
    protected void reload() {
        super.reload();
        naviguer(getUrl());
    }

    @Override
    @Implementation
    protected void goBack() {
        super.goBack();
        naviguer(getUrl());
    }

    /** Une navigation, livrée sur le fil principal comme le fait une WebView. */
    private void naviguer(String url) {
        // Unlike a WebView, both callbacks fire back to back with a null favicon, and a later
        // navigation cancels an earlier one before either of its callbacks runs.
        int doc = ++document;
        proxy = null;
        principal.post(() -> {
            if (doc != document) return;
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageStarted(vue, url, null);
                client.onPageFinished(vue, url);
            }
            Uri u = Uri.parse(url);
            if (!url.startsWith(ORIGINE + "/") || contrat <= 0) return;
            String chemin = u.getPath() == null ? "" : u.getPath();
            if (!inscrite && !chemin.contains("onboarding")) {
                // La page d'une personne pas inscrite part d'elle-même vers l'inscription.
                String suite = ORIGINE + "/onboarding";
                if (client == null || !client.shouldOverrideUrlLoading(vue, requete(suite))) {
                    pushEntryToHistory(suite);
                    naviguer(suite);
                }
                return;
            }
            proxy = new Proxy(doc);
            poster(new JSONObject(Map.of("type", "pret", "contrat", contrat, "inscrite", inscrite,
                    "coach", coach)));
        });
    }

    /** La page poste un message par NuovaAndroid, depuis le cadre principal. */
    private void poster(JSONObject m) {
        Ecoute e = ecoutes.get("NuovaAndroid");
        // A message reaches only the listener registered as NuovaAndroid, and only if its rules
        // list the coach origin or "*"; no other rule pattern is matched here.
        if (e == null || proxy == null || !(e.regles.contains(ORIGINE) || e.regles.contains("*"))) return;
        JOURNAL.add("page → app : " + m);
        // Every message is reported as coming from the main frame with the coach origin.
        e.ecouteur.onPostMessage(vue, new WebMessageCompat(m.toString()), Uri.parse(ORIGINE), true, proxy);
    }

    /** Le run fait demander quelque chose par la page (« capture », « notifs »…). */
    public static void demander(WebView vue, JSONObject m) {
        PageCoach p = de(vue);
        p.principal.post(() -> p.poster(m));
    }

    /** Ce que la page reçoit de l'app, et ce qu'elle répond. */
    private void recevoir(JSONObject m) throws JSONException {
        RECUS.add(m);
        JOURNAL.add("app → page : " + m);
        String type = m.optString("type");
        String id = m.optString("id");
        if ("recharger".equals(type)) {
            reload();
        } else if ("verifier_voix".equals(type)) {
            String statut = statutImpose != null ? statutImpose
                    : !inscrite ? "pas_inscrite" : !consentement ? "consentement" : "ok";
            poster(new JSONObject().put("type", "verifier_voix").put("id", id).put("statut", statut));
        } else if ("envoyer".equals(type)) {
            boolean voix = m.has("audio");
            String statut = statutImpose != null ? statutImpose
                    : !inscrite ? "pas_inscrite"
                    : voix && !consentement ? "consentement"
                    : occupee ? "occupee"
                    : voix && m.optString("audio").isEmpty() ? "pas_transcrit"
                    : reseauCoupe ? "reseau" : "envoye";
            poster(new JSONObject().put("type", "envoi").put("id", id).put("statut", statut).put("coach", coach));
            if ("envoye".equals(statut)) {
                poster(new JSONObject().put("type", "envoi").put("id", id).put("statut", "fini").put("coach", coach));
            }
        }
    }

    /** Le proxy de réponse d'un document : ses messages arrivent à la page tant qu'elle est là. */
    private final class Proxy extends JavaScriptReplyProxy {
        private final int doc;

        Proxy(int doc) {
            this.doc = doc;
        }

        @Override
        public void postMessage(String message) {
            principal.post(() -> {
                if (doc != document) return;
                try {
                    recevoir(new JSONObject(message));
                } catch (JSONException ignore) {
                    // la page ignore ce qu'elle ne lit pas
                }
            });
        }

        /**
         * Bytes are decoded as UTF-8 text and handled as a string message, unlike the real proxy,
         * which hands the page an ArrayBuffer.
         */
        @Override
        public void postMessage(byte[] message) {
            postMessage(new String(message, java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    private static WebResourceRequest requete(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
