package app.nuova.doublures;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * DOUBLURE (stubs/) : l'API des réponses, https://nuova.example/api, servie en HTTPS sur cette
 * machine. Les réglages de la JVM des runs pointent le nom sur 127.0.0.1 (stubs/hosts) et font
 * confiance à son certificat auto-signé, fait par keytool à la construction (build/aar.sh).
 * Elle garde chaque réponse notif_repondre (question_id, reponse, jeton) et répond 200 ; 400 pour
 * un corps sans elles ; 503 tant que le run la met en panne.
 */
public final class ApiReponses {

    /** Les réponses reçues, dans l'ordre. */
    public static final List<JSONObject> RECUES = new CopyOnWriteArrayList<>();
    public static volatile boolean enPanne = false;
    private static HttpsServer serveur;

    private ApiReponses() {
    }

    /** Démarre le serveur une fois pour toute la JVM, et le remet à zéro. */
    public static synchronized void demarrer() throws Exception {
        RECUES.clear();
        enPanne = false;
        if (serveur != null) return;
        String mdp = "nuova-doublure";
        KeyStore cles = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("nuova.doublure.cles"))) {
            cles.load(in, mdp.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(cles, mdp.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        serveur = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("nuova.example"), 443), 0);
        serveur.setHttpsConfigurator(new HttpsConfigurator(tls));
        serveur.createContext("/api", ApiReponses::traiter);
        serveur.start();
    }

    private static void traiter(HttpExchange x) throws IOException {
        int code;
        try {
            JSONObject corps = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (enPanne) {
                code = 503;
            } else if ("POST".equals(x.getRequestMethod())
                    && "notif_repondre".equals(corps.optString("action"))
                    && corps.has("question_id") && corps.has("reponse") && corps.has("jeton")) {
                RECUES.add(corps);
                code = 200;
            } else {
                code = 400;
            }
        } catch (Exception e) {
            code = 400;
        }
        byte[] r = ("{\"ok\":" + (code == 200) + "}").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, r.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(r);
        }
    }
}
