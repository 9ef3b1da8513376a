package app.nuova;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TravailEnvoi extends Worker {

    /**
     * This is separate from NOM_RELANCE, so replacing a deferred relaunch never cancels the
     * immediate chain.
     */
    static final String NOM = "nuova_envoi";
    /** Travail de relance différée pour les reports : distinct du travail immédiat. */
    static final String NOM_RELANCE = "nuova_envoi_relance";
    /**
     * This limit is in milliseconds, while the two below are in seconds.
     */
    private static final long PRET_MAX_MS = 30_000;
    private static final long PREMIERE_REPONSE_MAX_S = 90;
    private static final long FIN_MAX_S = 150;
    /** Verrou entre tous les lancements : un seul vidage de la boîte à la fois. */
    private static final Object VERROU = new Object();
    /** Handler du fil graphique. */
    private static final Handler PRINCIPAL = new Handler(Looper.getMainLooper());

    public TravailEnvoi(@NonNull Context ctx, @NonNull WorkerParameters p) {
        super(ctx, p);
    }

    static void lancer(Context ctx) {
        // The request runs expedited while quota lasts and as ordinary work after that.
        OneTimeWorkRequest r = new OneTimeWorkRequest.Builder(TravailEnvoi.class)
                .setConstraints(reseau())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build();
        // APPEND_OR_REPLACE : la requête s'ajoute en maillon à la chaîne unique.
        WorkManager.getInstance(ctx)
                .enqueueUniqueWork(NOM, ExistingWorkPolicy.APPEND_OR_REPLACE, r);
    }

    /** Renvoi programmé après un report. */
    static void relancer(Context ctx, long delaiMs) {
        OneTimeWorkRequest r = new OneTimeWorkRequest.Builder(TravailEnvoi.class)
                .setConstraints(reseau())
                .setInitialDelay(delaiMs, TimeUnit.MILLISECONDS)
                .build();
        // REPLACE keeps a single pending deferred relaunch, and the newest delay wins.
        WorkManager.getInstance(ctx)
                .enqueueUniqueWork(NOM_RELANCE, ExistingWorkPolicy.REPLACE, r);
    }

    private static Constraints reseau() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    /** Délai croissant (30 s, 1 min, 2 min…, plafonné à 15 min) après n reports. */
    static long delaiPour(int reports) {
        // For example, 1 report gives 30 s and 3 reports give 2 min. From 6 reports on, 30 000 <<
        // 5 = 960 000 ms is capped at 900 000 ms. A count of 0 or less also gives 30 s.
        int n = Math.max(0, Math.min(reports - 1, 5));
        return Math.min(15 * 60_000L, 30_000L << n);
    }

    /** Relance l'expédition s'il reste des éléments ; sinon ne lance rien. */
    static void lancerSiFile(Context ctx) {
        if (!Boite.vide(ctx)) lancer(ctx);
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        // This is needed when expedited work runs as a foreground service on older Android
        // versions.
        return new ForegroundInfo(Notifs.ID_TRAVAIL, Notifs.envoiEnCours(getApplicationContext()),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Runs share this lock, so a second run waits until the first has finished emptying the
        // box.
        synchronized (VERROU) {
            if (isStopped()) return Result.success(); // annulé avant de démarrer : rien n'a été envoyé
            return vider();
        }
    }

    private Result vider() {
        Context ctx = getApplicationContext();
        Set<String> reportes = new HashSet<>();
        int reportsMax = 0;
        // A run makes at most 30 turns. Deferred ids are kept out of later turns, so each element
        // is tried at most once per run.
        for (int tour = 0; tour < 30 && !isStopped(); tour++) {
            Boite.Element e = Boite.premier(ctx, reportes);
            if (e == null) break; // plus rien hors des reports : une relance différée s'occupera de la suite
            // An expired element is removed and finished as TROP_TARD without being sent.
            if (e.perime(System.currentTimeMillis())) {
                Boite.supprimer(ctx, e.id);
                terminer(ctx, e, Suivi.Etat.TROP_TARD, Reglages.coach(ctx));
                continue;
            }
            // Un échec technique est traité comme un report : l'élément reste
            // dans la boîte et la file continue.
            Issue r;
            try {
                r = Boite.REPONSE.equals(e.type) ? repondre(ctx, e) : confierALaPage(ctx, e);
            } catch (Exception echec) {
                r = Issue.PLUS_TARD;
            }
            if (r == Issue.PLUS_TARD) {
                // Report : l'élément reste dans la boîte (sans consommer une
                // tentative) et les suivants avancent.
                reportes.add(e.id);
                // The report count is saved, so the relaunch delay keeps growing across runs.
                e.reports++;
                Boite.mettreAJour(ctx, e);
                reportsMax = Math.max(reportsMax, e.reports);
                // Les réponses ne publient pas d'état « de côté ».
                if (!Boite.REPONSE.equals(e.type)) {
                    Suivi.publier(e.id, Suivi.Etat.DE_COTE, Reglages.coach(ctx));
                    // Met à jour la notification d'origine, s'il y en a une.
                    if (e.notifTag != null) Notifs.issue(ctx, e, Suivi.Etat.DE_COTE, Reglages.coach(ctx));
                }
            }
        }
        // The delay follows the most-deferred element of this run. With nothing deferred, a run
        // cut short at thirty turns leaves the rest of the box to a run launched at once.
        if (!reportes.isEmpty()) relancer(ctx, delaiPour(reportsMax));
        else if (!isStopped()) lancerSiFile(ctx);
        return Result.success();
    }

    /** Publie l'issue ; si personne ne regarde ou que c'était une notification, notifie. */
    private static void terminer(Context ctx, Boite.Element e, Suivi.Etat etat, String coach) {
        // L'écoute est lue avant de publier.
        boolean bulle = Suivi.ecoute(e.id);
        Suivi.publier(e.id, etat, coach);
        // A notification is shown when the element came from one, or when nobody was watching its
        // bubble.
        if (e.notifTag != null || !bulle) Notifs.issue(ctx, e, etat, coach);
    }

    private enum Issue { FAIT, PLUS_TARD }

    /** Chemin réponse à une question du coach : envoi direct au serveur. */
    private Issue repondre(Context ctx, Boite.Element e) {
        HttpURLConnection c = null;
        try {
            JSONObject corps = new JSONObject()
                    .put("action", "notif_repondre")
                    .put("question_id", e.q)
                    .put("reponse", e.reponse)
                    .put("jeton", e.jeton == null ? "" : e.jeton);
            c = (HttpURLConnection) new URL("https://nuova.example/api").openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(15_000);
            c.setReadTimeout(20_000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            byte[] octets = corps.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = c.getOutputStream()) { out.write(octets); }
            int code = c.getResponseCode();
            if (code >= 500 || code == 429) return Issue.PLUS_TARD; // l'élément reste dans la boîte
            // Toute autre réponse (y compris une erreur 4xx) vaut acquittement :
            // la réponse quitte la boîte et laisse la place à la suite de la file.
            Boite.supprimer(ctx, e.id);
            return Issue.FAIT;
        } catch (Exception echec) {
            // Réseau KO ou délai dépassé : l'élément reste, le travail reprendra plus tard.
            return Issue.PLUS_TARD;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Chemin page WebView avec repli sans écran. L'Issue dit le sort de l'élément. */
    private Issue confierALaPage(Context ctx, Boite.Element e) throws Exception {
        // An array lets the lambda record that the fallback was opened.
        boolean[] sansEcran = {false};
        // This marks when the send began, so a main page that became ready later can be told to
        // reload.
        long debut = System.currentTimeMillis();
        Pont.Canal c = surFilPrincipal(() -> {
            Pont.Canal p = Pont.principalPret();
            if (p != null) return p;
            // Repli sans écran, ouvert sur le fil graphique. On le libère
            // (PontSansEcran.liberer) à tout retour.
            sansEcran[0] = true;
            return PontSansEcran.ouvrir(ctx);
        });
        try {
            long limite = System.currentTimeMillis() + PRET_MAX_MS;
            // Each check runs on the UI thread. A check taking over 10 s throws, and vider turns
            // that into a deferral.
            while (!surFilPrincipal(c::estPret)) {
                if (isStopped()) return Issue.PLUS_TARD;
                if (sansEcran[0] && surFilPrincipal(PontSansEcran::versInscription)) {
                    Boite.supprimer(ctx, e.id);
                    terminer(ctx, e, Suivi.Etat.PAS_INSCRITE, Reglages.coach(ctx));
                    return Issue.FAIT;
                }
                if (sansEcran[0] && surFilPrincipal(PontSansEcran::contratAbsent)) {
                    Boite.supprimer(ctx, e.id);
                    terminer(ctx, e, Suivi.Etat.OUVRIR_APP, Reglages.coach(ctx));
                    return Issue.FAIT;
                }
                if (System.currentTimeMillis() > limite) return Issue.PLUS_TARD; // rien n'a été envoyé
                Thread.sleep(200);
            }
            if (!surFilPrincipal(c::inscrite)) {
                // Pas inscrite : rien ne part.
                Boite.supprimer(ctx, e.id);
                terminer(ctx, e, Suivi.Etat.PAS_INSCRITE, Reglages.coach(ctx));
                return Issue.FAIT;
            }
            JSONObject m = new JSONObject().put("type", "envoyer").put("id", e.id);
            if (e.q != null) m.put("q", e.q);
            if (Boite.TEXTE.equals(e.type)) {
                m.put("texte", e.texte == null ? "" : e.texte);
            } else {
                m.put("audio", Base64.encodeToString(Boite.lireAudio(ctx, e.id), Base64.NO_WRAP));
                m.put("mime", e.mime == null ? "audio/webm" : e.mime);
            }
            for (int essai = 0; essai < 10; essai++) {
                // Each attempt gets a new queue. The listener is registered in the same UI-thread
                // task, before the message goes out.
                BlockingQueue<JSONObject> recu = new LinkedBlockingQueue<>();
                if (!surFilPrincipal(() -> { Pont.attendre(e.id, recu::offer); return Pont.dire(c, m); })) {
                    surFilPrincipal(() -> { Pont.oublier(e.id); return null; });
                    // Le message n'a pas pu être remis à la page : rien ne part,
                    // l'élément passera son tour.
                    return Issue.PLUS_TARD;
                }
                try {
                    // The first status is awaited for at most 90 s.
                    JSONObject r = recu.poll(PREMIERE_REPONSE_MAX_S, TimeUnit.SECONDS);
                    if (r == null) return Issue.PLUS_TARD; // pas de réponse : l'élément retentera
                    String statut = r.optString("statut", "erreur");
                    String coach = coachDe(r, ctx);
                    switch (statut) {
                        case "occupee":
                            // Page occupée : on attend, sans passer à l'élément suivant.
                            Thread.sleep(3_000);
                            // This moves to the next of the ten attempts, about 3 s apart.
                            continue;
                        case "envoye":
                        case "fini":
                            Boite.supprimer(ctx, e.id);
                            terminer(ctx, e, Suivi.Etat.ENVOYE, coach);
                            // The element is already removed and its outcome published. Waiting
                            // for "fini" only holds back the next element, for at most 150 s.
                            if ("envoye".equals(statut)) attendreLaFin(recu);
                            if (sansEcran[0]) rechargerLAppSiOuverteEntreTemps(debut);
                            return Issue.FAIT;
                        case "consentement":
                            Boite.supprimer(ctx, e.id);
                            terminer(ctx, e, Suivi.Etat.CONSENTEMENT, coach);
                            return Issue.FAIT;
                        case "pas_inscrite":
                            Boite.supprimer(ctx, e.id);
                            terminer(ctx, e, Suivi.Etat.PAS_INSCRITE, coach);
                            return Issue.FAIT;
                        case "pas_transcrit":
                            // Deux tentatives, puis l'élément se termine en « pas compris ».
                            e.tentatives++;
                            if (e.tentatives >= 2) {
                                Boite.supprimer(ctx, e.id);
                                terminer(ctx, e, Suivi.Etat.PAS_COMPRIS, coach);
                                return Issue.FAIT;
                            }
                            Boite.mettreAJour(ctx, e);
                            return Issue.PLUS_TARD;
                        case "verif_impossible":
                        case "reseau":
                            // Ni envoi, ni erreur de l'élément : il reste dans la boîte pour la suite.
                            return Issue.PLUS_TARD;
                        default: // tout autre statut
                            Boite.supprimer(ctx, e.id);
                            terminer(ctx, e, Suivi.Etat.OUVRIR_APP, coach);
                            return Issue.FAIT;
                    }
                } finally {
                    // The listener is removed on every exit from the attempt, including continue.
                    surFilPrincipal(() -> { Pont.oublier(e.id); return null; });
                }
            }
            return Issue.PLUS_TARD; // occupée après dix essais : l'élément retentera plus tard
        } catch (Throwable inattendue) {
            // The original throwable is rethrown unwrapped. vider turns an Exception into a
            // deferral, while an Error escapes.
            throw propager(inattendue); // relancée à l'identique
        } finally {
            // Le repli sans écran est libéré sur le fil graphique.
            if (sansEcran[0]) surFilPrincipal(() -> { PontSansEcran.liberer(); return null; });
        }
    }

    /** Si la page principale est devenue prête depuis le début de l'envoi,
     * lui demande de se recharger. */
    private static void rechargerLAppSiOuverteEntreTemps(long debut) {
        try {
            surFilPrincipal(() -> {
                Pont.Canal p = Pont.principalPret();
                // Only a page that became ready at or after the start of this send is asked to
                // reload.
                if (p != null && p.pretLe >= debut) Pont.dire(p, new JSONObject().put("type", "recharger"));
                return null;
            });
        } catch (Exception ignore) {
            // sans tracé : l'échec du rechargement est ignoré.
        }
    }

    /** Attend le statut « fini » au plus FIN_MAX_S secondes, ou jusqu'à l'arrêt du travail. */
    private void attendreLaFin(BlockingQueue<JSONObject> recu) {
        long limite = System.currentTimeMillis() + FIN_MAX_S * 1000L;
        try {
            while (!isStopped() && System.currentTimeMillis() < limite) {
                // Polling every 2 s lets a stop request be noticed.
                JSONObject r = recu.poll(2, TimeUnit.SECONDS);
                // Any status other than "fini" is ignored while waiting.
                if (r != null && "fini".equals(r.optString("statut"))) return;
            }
        } catch (InterruptedException ie) {
            // Interruption : on rend la main tout de suite en gardant le drapeau.
            Thread.currentThread().interrupt();
        }
    }

    private static String coachDe(JSONObject r, Context ctx) {
        String c = r.optString("coach", "");
        // Only these two names are saved. Anything else falls back to the stored coach.
        if ("giulia".equals(c) || "luca".equals(c)) {
            Reglages.coach(ctx, c); // mémorise le coach renvoyé par la page
            return c;
        }
        return Reglages.coach(ctx);
    }

    /** Exécute sur le fil graphique si besoin (attente de 10 s au plus),
     * sinon à même le fil courant. */
    static <T> T surFilPrincipal(Callable<T> f) throws Exception {
        // Already on the UI thread, the call runs directly, because posting it and waiting would
        // block that thread on itself.
        if (Looper.myLooper() == Looper.getMainLooper()) return f.call();
        FutureTask<T> t = new FutureTask<>(f);
        PRINCIPAL.post(t);
        // On a timeout this throws, yet the task stays posted and may still run later.
        return t.get(10, TimeUnit.SECONDS);
    }

    /** Relance une Throwable telle quelle, sans que le compilateur exige de la déclarer. */
    private static <T extends Throwable> RuntimeException propager(Throwable thrown) throws T {
        // After erasure the cast checks nothing, so the throwable is thrown as it is.
        throw (T) thrown;
    }
}
