package app.nuova;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

/**
 * Les notifications de Nuova : les rappels doux comme les confirmations d'envoi.
 * Une notification par question, repérée par son tag.
 */
final class Notifs {

  private Notifs() {}

  /** Canal des rappels. */
  static final String CANAL_RAPPELS = "rappels";
  /** Confirmations d'envoi : silencieuses. */
  static final String CANAL_CONFIRMATIONS = "confirmations";

  static final String CLE_REPONSE = "reponse_ecrite";
  /** Tag du bilan d'envoi quand l'élément n'en a pas. */
  static final String TAG_ISSUE = "nuova-envoi";
  /** Identifiant de la notification du travail d'envoi. */
  static final int ID_TRAVAIL = 7;
  /**
   * Every notification here uses id 1, so the tag alone tells them apart. Posting on a question's
   * tag replaces whatever that question showed before, such as reminder, progress or outcome.
   */
  static final int ID = 1;

  /** Vert sauge des notifications. */
  private static final int SAUGE = 0xFF7C9A7E;

  /** Durée d'affichage d'une confirmation. */
  static final long CONFIRMATION_MS = 4000L;

  static void creerCanaux(Context ctx) {
    // Without the service, no channel is created.
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;
    NotificationChannel rappels = new NotificationChannel(CANAL_RAPPELS, Textes.CANAL_RAPPELS,
        NotificationManager.IMPORTANCE_DEFAULT);
    rappels.setDescription(Textes.CANAL_RAPPELS_DESCRIPTION);
    NotificationChannel conf = new NotificationChannel(CANAL_CONFIRMATIONS, Textes.CANAL_CONFIRMATIONS,
        NotificationManager.IMPORTANCE_LOW);
    conf.setDescription(Textes.CANAL_CONFIRMATIONS_DESCRIPTION);
    // Once a channel exists, Android no longer lets the app change its sound or importance. Later
    // calls only update the name and description.
    conf.setSound(null, null);
    conf.enableVibration(false);
    nm.createNotificationChannel(rappels);
    nm.createNotificationChannel(conf);
  }

  static String tagDeQuestion(String q) {
    return "nuova-" + q;
  }

  /**
   * The request code differs per action so that FLAG_UPDATE_CURRENT does not overwrite one
   * PendingIntent's extras with another's. For a tag hash of 100, k = 0..3 gives 3100..3103.
   * Overflow wraps silently.
   */
  private static int code(String tag, int k) {
    return tag.hashCode() * 31 + k;
  }

  private static boolean autorise(Context ctx) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) return false;
    return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
  }

  private static void poser(Context ctx, String tag, Notification n) {
    // Without permission, or with notifications disabled, the notification is silently dropped.
    if (!autorise(ctx)) return;
    try {
      NotificationManagerCompat.from(ctx).notify(tag, ID, n);
    } catch (SecurityException ignore) {
      // permission retirée entre le contrôle et l'appel : rien à faire.
    }
  }

  /** Ferme la notification d'une question, si elle existe encore. */
  static void fermer(Context ctx, String tag) {
    // Cancelling needs no permission check. It is a no-op if nothing is posted under this tag.
    NotificationManagerCompat.from(ctx).cancel(tag, ID);
  }

  /**
   * Ouvre Nuova avec un extra facultatif (onglet, écran ou question), que
   * MainActivity relaie vers la page.
   */
  static PendingIntent ouvrirApp(Context ctx, String extra, String valeur, int code) {
    // SINGLE_TOP routes the intent to onNewIntent of an existing MainActivity instead of stacking
    // a new one.
    Intent i = new Intent(ctx, MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // With a null extra, valeur is ignored and the app simply opens.
    if (extra != null) i.putExtra(extra, valeur);
    return PendingIntent.getActivity(ctx, code, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  // ---------------------------------------------------------------------------
  // Rappels doux
  // ---------------------------------------------------------------------------

  static void rappel(Context ctx, String type, String coach, String q, String jeton) {
    TextesNotif.Texte t = TextesNotif.pour(type);
    if (t == null) return; // pas de texte pour ce type : pas de rappel

    String tag = tagDeQuestion(q);

    // MainActivity validates EXTRA_NOTIF against [A-Za-z0-9_-]{4,64}.
    PendingIntent toucher = ouvrirApp(ctx, MainActivity.EXTRA_NOTIF, q, code(tag, 0));

    // OUI : un tap, traité par RecepteurActions sans ouvrir l'app.
    Intent iOui = new Intent(ctx, RecepteurActions.class)
        .setAction(RecepteurActions.OUI)
        .putExtra(RecepteurActions.EXTRA_Q, q)
        .putExtra(RecepteurActions.EXTRA_JETON, jeton)
        .putExtra(RecepteurActions.EXTRA_TAG, tag);
    PendingIntent oui = PendingIntent.getBroadcast(ctx, code(tag, 1), iOui,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // MICRO : ouvre BulleActivity.
    Intent iMicro = new Intent(ctx, BulleActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(BulleActivity.EXTRA_Q, q)
        .putExtra(BulleActivity.EXTRA_TAG, tag)
        .putExtra(BulleActivity.EXTRA_COACH, coach);
    PendingIntent micro = PendingIntent.getActivity(ctx, code(tag, 2), iMicro,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // ÉCRIRE : la réponse se saisit dans la notification elle-même.
    Intent iEcrire = new Intent(ctx, RecepteurActions.class)
        .setAction(RecepteurActions.ECRIRE)
        .putExtra(RecepteurActions.EXTRA_Q, q)
        .putExtra(RecepteurActions.EXTRA_TAG, tag)
        .putExtra(RecepteurActions.EXTRA_COACH, coach);
    // FLAG_MUTABLE only exists from API 31. Before that, 0 leaves the PendingIntent mutable by
    // default.
    int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    // Le RemoteInput ne peut être rempli que si le PendingIntent est MUTABLE.
    PendingIntent ecrire = PendingIntent.getBroadcast(ctx, code(tag, 3), iEcrire,
        PendingIntent.FLAG_UPDATE_CURRENT | mutable);

    RemoteInput champ = new RemoteInput.Builder(CLE_REPONSE)
        .setLabel(TextesNotif.ECRIRE_INDICE).build();
    NotificationCompat.Action aEcrire = new NotificationCompat.Action.Builder(
        R.drawable.ic_ecrire, TextesNotif.ECRIRE, ecrire)
        .addRemoteInput(champ)
        .setAllowGeneratedReplies(false) // pas de réponses auto « suggérées »
        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
        .setShowsUserInterface(false) // pas d'ouverture de l'app depuis le champ
        .build();

    Notification n = new NotificationCompat.Builder(ctx, CANAL_RAPPELS)
        .setSmallIcon(R.drawable.ic_notif)
        .setColor(SAUGE)
        .setContentTitle(TextesNotif.nomDuCoach(coach))
        .setContentText(t.corps)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(t.corps))
        .setCategory(NotificationCompat.CATEGORY_REMINDER)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setContentIntent(toucher)
        .setAutoCancel(true)
        .setTimeoutAfter(60L * 60L * 1000L)
        .addAction(R.drawable.ic_oui, t.oui, oui)
        .addAction(R.drawable.ic_micro, t.micro, micro)
        .addAction(aEcrire)
        .build();

    poser(ctx, tag, n);
  }

  // ---------------------------------------------------------------------------
  // Confirmations d'envoi (silencieuses)
  // ---------------------------------------------------------------------------

  /** Notification de progression posée sur le tag d'une question. */
  static void envoiEnCoursSur(Context ctx, String tag, String coach) {
    poser(ctx, tag, silencieuse(ctx, TextesNotif.nomDuCoach(coach),
        Textes.ENVOI_EN_COURS, null)
        .setProgress(0, 0, true)
        .build());
  }

  /** Variante sans coach, titrée « Nuova ». */
  static Notification envoiEnCours(Context ctx) {
    return silencieuse(ctx, "Nuova", Textes.ENVOI_EN_COURS, null)
        .setProgress(0, 0, true)
        .build();
  }

  private static NotificationCompat.Builder silencieuse(Context ctx, String titre, String texte,
                                                        PendingIntent toucher) {
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CANAL_CONFIRMATIONS)
        .setSmallIcon(R.drawable.ic_notif)
        .setColor(SAUGE)
        .setContentTitle(titre)
        .setContentText(texte)
        // BigText : le texte n'est pas tronqué.
        .setStyle(new NotificationCompat.BigTextStyle().bigText(texte))
        .setSilent(true)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setAutoCancel(true);
    if (toucher != null) b.setContentIntent(toucher);
    return b;
  }

  /**
   * Bilan d'envoi : « envoyé » porte le mot du coach et s'efface seul ; les autres
   * issues ouvrent l'app au bon endroit.
   */
  static void issue(Context ctx, Boite.Element e, Suivi.Etat etat, String coach) {
    // Elements without a tag share TAG_ISSUE, so their outcomes replace each other.
    String tag = e.notifTag != null ? e.notifTag : TAG_ISSUE;
    String titre = coach != null ? TextesNotif.nomDuCoach(coach) : "Nuova";

    NotificationCompat.Builder b;
    switch (etat) {
      case ENVOYE:
        b = silencieuse(ctx, titre, Textes.envoye(coach), null)
            .setTimeoutAfter(CONFIRMATION_MS); // ne reste pas dans le volet
        break;
      case DE_COTE:
        b = silencieuse(ctx, titre, Textes.DE_COTE, null);
        break;
      case CONSENTEMENT:
        b = silencieuse(ctx, titre, Textes.CONSENTEMENT_VOIX,
            ouvrirApp(ctx, MainActivity.EXTRA_ECRAN, "consentement", code(tag, 5)));
        break;
      case PAS_COMPRIS:
        b = silencieuse(ctx, titre, Textes.PAS_COMPRIS,
            ouvrirApp(ctx, MainActivity.EXTRA_ONGLET, "giulia", code(tag, 6)));
        break;
      case PAS_INSCRITE:
        b = silencieuse(ctx, titre, Textes.PAS_INSCRITE,
            ouvrirApp(ctx, null, null, code(tag, 7)));
        break;
      case TROP_TARD:
        b = silencieuse(ctx, titre, Textes.TROP_TARD,
            ouvrirApp(ctx, MainActivity.EXTRA_ONGLET, "giulia", code(tag, 8)));
        break;
      default:
        b = silencieuse(ctx, titre, Textes.OUVRIR_APP,
            ouvrirApp(ctx, MainActivity.EXTRA_ONGLET, "giulia", code(tag, 9)));
        break;
    }
    poser(ctx, tag, b.build());
  }
}
