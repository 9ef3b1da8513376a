package app.nuova.doublures;

import android.content.Context;
import android.content.SharedPreferences;

import app.nuova.ServiceFcm;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.security.SecureRandom;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * DOUBLURE (stubs/) : le côté serveur de Firebase Cloud Messaging. Elle initialise FirebaseApp
 * avec des options de doublure, comme le fournisseur d'init de Firebase le fait à partir des
 * valeurs d'un déploiement ; elle délivre un jeton d'enregistrement (tiré au hasard, gardé par
 * installation) que FirebaseMessaging.getToken rend ; elle peut le faire tourner, puis appelle
 * ServiceFcm.onNewToken ; elle délivre les messages de données à ServiceFcm.onMessageReceived.
 */
@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class BackendFcm {

    private static SharedPreferences installation(Context ctx) {
        return ctx.getSharedPreferences("doublure_fcm", Context.MODE_PRIVATE);
    }

    /** Ce que fait le fournisseur d'init de Firebase avec les valeurs d'un déploiement. */
    public static void initialiser(Context ctx) {
        if (!FirebaseApp.getApps(ctx).isEmpty()) return;
        FirebaseApp.initializeApp(ctx, new FirebaseOptions.Builder()
                .setApplicationId("1:100000000000:android:0000000000000000")
                .setProjectId("nuova-doublure")
                .setApiKey("AIzaDoublureNuova0000000000000000000000")
                .setGcmSenderId("100000000000")
                .build());
    }

    /** Le jeton de cette installation, créé au premier appel. */
    public static String jeton(Context ctx) {
        String j = installation(ctx).getString("jeton", null);
        return j != null ? j : nouveauJeton(ctx);
    }

    private static String nouveauJeton(Context ctx) {
        byte[] octets = new byte[48];
        new SecureRandom().nextBytes(octets);
        String j = android.util.Base64.encodeToString(octets,
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
        installation(ctx).edit().putString("jeton", j).commit();
        return j;
    }

    /** Le jeton change : FCM le dit au service de l'app. */
    public static String tourner(Context ctx) {
        String j = nouveauJeton(ctx);
        service(s -> s.onNewToken(j));
        return j;
    }

    /** FCM délivre un message de données au service de l'app. */
    public static void livrer(Map<String, String> donnees) {
        RemoteMessage m = new RemoteMessage.Builder("100000000000@fcm.googleapis.com").setData(donnees).build();
        service(s -> s.onMessageReceived(m));
    }

    private static void service(java.util.function.Consumer<ServiceFcm> appel) {
        ServiceController<ServiceFcm> c = Robolectric.buildService(ServiceFcm.class).create();
        appel.accept(c.get());
        c.destroy();
    }

    /** Ce que le serveur de FCM rend à la demande de jeton de FirebaseMessaging. */
    @Implementation
    protected String blockingGetToken() {
        return jeton(RuntimeEnvironment.getApplication());
    }
}
