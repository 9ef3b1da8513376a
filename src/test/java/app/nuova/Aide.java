/*
 * Shared helpers for the Robolectric tests. hoteNeuf must open every test: it waits for any upload
 * thread left by a previous test, resets the stubs and Firebase, and clears the bridge's static
 * state through reflection. It then nulls the WorkManager and androidx.startup singletons,
 * prepares the host and puts it online. lancer builds MainActivity from an intent and drains the
 * main looper. attendre polls a condition while advancing the looper in step with real time, which
 * is how tests wait on background threads. recu and compte read the messages the coach page stub
 * received.
 */
package app.nuova;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.nuova.doublures.BackendFcm;
import app.nuova.doublures.Micro;
import app.nuova.doublures.PageCoach;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Aide des tests : un hôte neuf, l'app lancée comme le lanceur, l'attente des fils de fond. */
final class Aide {

    private Aide() {
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Un téléphone neuf et en ligne : l'état statique d'un test précédent est oublié. */
    static void hoteNeuf() throws Exception {
        // Un envoi du test précédent, que son fil principal ne sert plus, finit d'abord : il ne
        // tient plus la boîte et ne relance pas dans le WorkManager de ce test.
        attendre(180_000, () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().equals(TravailEnvoi.class.getName())));
        // The stubs keep static state across tests, so each is reset before anything uses it
        // again.
        PageCoach.reinitialiser();
        Micro.reinitialiser();
        // Firebase keeps its apps in static state; clearing it leaves Firebase unconfigured until
        // a test calls fcmEtNotifs.
        FirebaseApp.clearInstancesForTest();
        oublierLesPages();
        // WorkManager et androidx.startup restent d'un test à l'autre : chaque test est un
        // téléphone neuf, qui les démarre de nouveau.
        champ(androidx.startup.AppInitializer.class, "sInstance").set(null, null);
        // Both WorkManager singletons are nulled so that the next getInstance builds a new one.
        champ(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance").set(null, null);
        champ(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance").set(null, null);
        // The order matters: preparer recreates the startup provider only after the singletons are
        // null, so a new WorkManager is initialised rather than the old one kept.
        Hote.preparer();
        Hote.enLigne(true);
    }

    /** Ni page principale, ni page sans écran, ni réponse attendue. */
    static void oublierLesPages() throws Exception {
        // The main host is unset and the current main page, if any, is closed, so a ready page
        // from an earlier test is never reused.
        Pont.definirHotePrincipal(null);
        Pont.principalFerme(Pont.principal());
        ((java.util.List<?>) champ(Pont.class, "COMMANDES_EN_ATTENTE").get(null)).clear();
        ((java.util.Map<?, ?>) champ(Pont.class, "PAR_ID").get(null)).clear();
        // The headless page's view, channel and usage count are zeroed directly, so the next test
        // starts with no headless page.
        champ(PontSansEcran.class, "vue").set(null, null);
        champ(PontSansEcran.class, "canal").set(null, null);
        champ(PontSansEcran.class, "usages").set(null, 0);
    }

    /**
     * Reflection reaches private static fields; getDeclaredField throws if a name no longer
     * exists, which fails the test immediately.
     */
    private static Field champ(Class<?> c, String nom) throws Exception {
        Field f = c.getDeclaredField(nom);
        f.setAccessible(true);
        return f;
    }

    /** Firebase configuré et notifications permises. */
    static void fcmEtNotifs() {
        BackendFcm.initialiser(ctx());
        // Only POST_NOTIFICATIONS is granted here; tests that record grant RECORD_AUDIO
        // themselves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    static ActivityController<MainActivity> lancer(Intent i) {
        // setup() runs the activity through resume; the idle afterwards lets the page stub's
        // posted replies arrive before the caller reads them.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        idle();
        return c;
    }

    static ActivityController<MainActivity> lancer() {
        // This uses the package's real launch intent, so the manifest's launcher entry is what
        // gets exercised.
        return lancer(ctx().getPackageManager().getLaunchIntentForPackage("app.nuova"));
    }

    static WebView vue(ActivityController<MainActivity> c) {
        return c.get().getBridge().getWebView();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fait tourner le fil principal, au rythme de l'horloge réelle, jusqu'à la condition. */
    static boolean attendre(long ms, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, and a timeout returns false rather than throwing. Tests
        // use attendre(500, () -> false) to let about half a second of real and looper time pass.
        long fin = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) return false;
            Thread.sleep(20);
            // Each 20 ms real sleep is matched by 20 ms of looper time, so delayed main-thread
            // posts fire while background threads run in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    /** Les travaux de WorkManager sous ce nom unique. */
    static List<WorkInfo> travaux(String nom) {
        try {
            // This blocks on the future; any failure is rethrown as an AssertionError, so callers
            // need no checked exception.
            return WorkManager.getInstance(ctx()).getWorkInfosForUniqueWork(nom).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Le dernier message de ce type reçu par la page, ou null. */
    static JSONObject recu(String type) {
        JSONObject dernier = null;
        // Every message is scanned and the last match is kept, so a later message of the same type
        // wins.
        for (JSONObject m : PageCoach.RECUS) if (type.equals(m.optString("type"))) dernier = m;
        return dernier;
    }

    static long compte(String type) {
        return PageCoach.RECUS.stream().filter(m -> type.equals(m.optString("type"))).count();
    }
}
