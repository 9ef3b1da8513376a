package app.nuova;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Reçoit les messages FCM de données et affiche le rappel correspondant.
 */
public class ServiceFcm extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        // A missing "v" or any value other than "1" is ignored.
        if (!"1".equals(d.get("v"))) {
            // Version de schéma inconnue : on ignore.
            return;
        }
        String type = d.get("type");
        // Unknown types are dropped before the question id is checked.
        if (TextesNotif.pour(type) == null) {
            return; // type inconnu de l'app : rien n'est affiché
        }
        String q = d.get("q");
        if (q == null || !q.matches("[A-Za-z0-9_-]{4,64}")) {
            return;
        }
        String jeton = d.get("jeton");
        if (jeton == null || !jeton.matches("[0-9a-f]{32}")) {
            // An invalid or missing jeton becomes "", but the reminder is still shown.
            jeton = "";
        }
        // Anything other than "luca", absent included, gives "giulia".
        String coach = "luca".equals(d.get("coach")) ? "luca" : "giulia";
        Notifs.rappel(this, type, coach, q, jeton);
    }

    @Override
    public void onNewToken(String jeton) {
        // Stored first, so the token is kept even when MainActivity is not running.
        Reglages.jetonFcm(this, jeton);
        // Le nouveau jeton est aussi signalé à MainActivity, sur le thread principal.
        new Handler(Looper.getMainLooper()).post(() -> MainActivity.jetonFcmChange(jeton));
    }
}
