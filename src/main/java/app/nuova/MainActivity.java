package app.nuova;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activité principale : elle loge la Nuova web via Capacitor et relaie les
 * messages de la page (notifs, capture, intentions de lancement).
 */
public class MainActivity extends BridgeActivity {

  // Extras d'intention posés par les notifications.
  static final String EXTRA_NOTIF = "notif";
  static final String EXTRA_MICRO = "micro";
  static final String EXTRA_ECRAN = "ecran";
  static final String EXTRA_ONGLET = "onglet";

  /**
   * Static handle on the live instance, read by jetonFcmChange. Only the instance that set it
   * clears it, in onDestroy.
   */
  private static MainActivity active;

  /**
   * Kept so that onDestroy closes the channel this instance took, not whatever Pont.principal()
   * returns at that moment.
   */
  private Pont.Canal monCanal;

  private ActivityResultLauncher<String> demandeNotifs;
  private String idDemandeNotifs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Le plugin doit être enregistré avant super.
    registerPlugin(PontPlugin.class);
    // Signale au pont chaque début de chargement de page.
    bridgeBuilder.addWebViewListener(new WebViewListener() {
      @Override
      public void onPageStarted(WebView view) {
        Pont.pageDemarree(Pont.principal());
      }
    });
    super.onCreate(savedInstanceState);
    active = this;

    // Canal principal et canaux de notification.
    monCanal = Pont.principal();
    Notifs.creerCanaux(this);

    // Permission des notifs : une seule demande, déclenchée sur commande de la page.
    demandeNotifs = registerForActivityResult(new ActivityResultContracts.RequestPermission(), accorde -> {
      // The id is cleared before replying. A non-null idDemandeNotifs marks a request in flight,
      // and the check in surMessageDeLaPage refuses to launch a second one.
      String id = idDemandeNotifs;
      idDemandeNotifs = null;
      repondreNotifs(id, accorde ? "accorde" : "refuse");
    });

    // Retour arrière dans la page, sinon l'app passe en arrière-plan.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        WebView w = bridge != null ? bridge.getWebView() : null;
        if (w != null && w.canGoBack()) {
          w.goBack();
        } else {
          // The task moves to the background instead of finishing, so the activity and its page
          // stay alive.
          moveTaskToBack(true);
        }
      }
    });

    // Reçoit ici les messages de la page.
    Pont.definirHotePrincipal(this::surMessageDeLaPage);

    // Lien de passage, sinon intention de lancement (raccourci, notif) ?
    if (!Passage.recevoir(this, getIntent(), bridge != null ? bridge.getWebView() : null)) {
      // A launch that carried a passage link skips the shortcut reading and the passage prompt.
      lireIntention(getIntent());
      // Propose de récupérer les données d'une Nuova web, tant que ce n'est pas décidé.
      Passage.proposerSiBesoin(this);
    }

    // Relance l'envoi si la file n'est pas vide.
    TravailEnvoi.lancerSiFile(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stored so later getIntent() calls see the latest intent, not the one from creation.
    setIntent(intent);
    if (Passage.recevoir(this, intent, bridge != null ? bridge.getWebView() : null)) return;
    lireIntention(intent);
  }

  @Override
  public void onDestroy() {
    // A newer instance may already have replaced this one. Only the current instance resets the
    // static handle and the host.
    if (active == this) {
      active = null;
      Pont.definirHotePrincipal(null);
    }
    // Ferme le canal pris à la création de cette activité.
    Pont.principalFerme(monCanal);
    super.onDestroy();
  }

  /**
   * Lit une intention venant d'un raccourci ou d'une notification. Allowlist stricte :
   * une valeur hors format est écartée.
   */
  private void lireIntention(Intent i) {
    if (i == null) return;
    String onglet = i.getStringExtra(EXTRA_ONGLET);
    String ecran = i.getStringExtra(EXTRA_ECRAN);
    String notif = i.getStringExtra(EXTRA_NOTIF);
    boolean micro = i.getBooleanExtra(EXTRA_MICRO, false);
    // Consomme l'intention pour ne pas la relire.
    i.removeExtra(EXTRA_ONGLET);
    i.removeExtra(EXTRA_ECRAN);
    i.removeExtra(EXTRA_NOTIF);
    i.removeExtra(EXTRA_MICRO);
    // This test runs before the format checks. Extras that all fail validation still lead to an
    // empty open command or a reload of the bare page. micro alone triggers nothing.
    if (onglet == null && ecran == null && notif == null) return;
    // Allowlist : tout extra hors format est écarté.
    if (onglet != null && !onglet.matches("[a-z]{2,20}")) onglet = null;
    if (ecran != null && !ecran.matches("[a-z_]{2,30}")) ecran = null;
    if (notif != null && !notif.matches("[A-Za-z0-9_-]{4,64}")) notif = null;

    if (Reglages.contratVu(this)) {
      // Page déjà prête : la commande « ouvrir » lui est transmise.
      try {
        JSONObject m = new JSONObject().put("type", "ouvrir");
        if (onglet != null) m.put("onglet", onglet);
        if (ecran != null) m.put("ecran", ecran);
        if (notif != null) m.put("notif", notif);
        if (micro) m.put("micro", true);
        Pont.commandePrincipale(m);
      } catch (JSONException e) {}
      return;
    }
    // Sinon je recharge la Nuova web avec ces paramètres.
    if (bridge != null && bridge.getWebView() != null) {
      StringBuilder u = new StringBuilder("https://accueil.example/");
      String sep = "?";
      if (onglet != null) { u.append(sep).append("tab=").append(onglet); sep = "&"; }
      if (micro) { u.append(sep).append("micro=1"); sep = "&"; }
      // The allowed patterns contain only letters, digits, '_' and '-'. These are URL-safe, so the
      // values are appended without encoding.
      if (notif != null) { u.append(sep).append("notif=").append(notif); }
      bridge.getWebView().loadUrl(u.toString());
    }
  }

  /** Messages de la page : « pret », « capture » et « notifs ». */
  private void surMessageDeLaPage(JSONObject m) {
    String type = m.optString("type", "");
    if ("pret".equals(type)) {
      // Page prête : je publie les raccourcis et relance la file.
      String coach = m.optString("coach", "");
      Raccourcis.publier(this, coach);
      // Renvoie le jeton s'il est déjà connu et que les notifs sont accordées.
      if (notifsAccordees() && Reglages.jetonFcm(this) != null) {
        Fcm.jeton(this, jeton -> { if (jeton != null) direJeton(jeton); });
      }
      TravailEnvoi.lancerSiFile(this);
    } else if ("capture".equals(type)) {
      // Capture : la réponse part sur le canal qui a fait la demande.
      String id = m.optString("id", "");
      // A malformed id is dropped without any reply.
      if (!id.matches("[A-Za-z0-9_-]{4,64}")) return;
      // The channel is captured before the asynchronous capture starts, so the reply goes where
      // the request came from.
      Pont.Canal c = Pont.principal();
      Capture.prendre(this, (statut, b64, l, h) -> Pont.direSurProxy(c,
          new JSONObjectSur()
              .met("type", "capture").met("id", id).met("statut", statut)
              .met("mime", b64 != null ? "image/jpeg" : null)
              .met("image", b64).met("largeur", l).met("hauteur", h).o));
    } else if ("notifs".equals(type)) {
      // Demande d'activation des notifs par la page.
      String id = m.optString("id", "");
      // The order matters: unavailable, then already granted, then a prompt. Only API 33+ has a
      // runtime permission to ask for. Below that, a negative notifsAccordees means notifications
      // are off in settings, so the answer is "refuse".
      if (!Fcm.disponible(this)) { repondreNotifs(id, "indisponible"); return; }
      if (notifsAccordees()) { repondreNotifs(id, "accorde"); return; }
      if (m.optBoolean("demander", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && idDemandeNotifs == null) {
        idDemandeNotifs = id;
        demandeNotifs.launch(Manifest.permission.POST_NOTIFICATIONS);
      } else {
        repondreNotifs(id, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "a_demander" : "refuse");
      }
    }
  }

  /** Permission accordée et notifications activées ? */
  private boolean notifsAccordees() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) return false;
    return NotificationManagerCompat.from(this).areNotificationsEnabled();
  }

  /** Répond à la Nuova : avec le jeton quand l'autorisation est donnée. */
  private void repondreNotifs(String id, String etat) {
    if ("accorde".equals(etat)) {
      // Even when permission is granted, a null token is reported as "indisponible".
      Fcm.jeton(this, jeton -> dire(new JSONObjectSur()
          .met("type", "notifs").met("id", id)
          .met("etat", jeton != null ? "accorde" : "indisponible")
          .met("jeton", jeton).o));
    } else {
      dire(new JSONObjectSur().met("type", "notifs").met("id", id).met("etat", etat).o);
    }
  }

  /** Envoie le jeton FCM à la page. */
  private void direJeton(String jeton) {
    dire(new JSONObjectSur().met("type", "fcm_jeton").met("jeton", jeton).o);
  }

  private void dire(JSONObject m) {
    Pont.dire(Pont.principalPret(), m);
  }

  /** Transmet un nouveau jeton si la page est prête et les notifs accordées. */
  static void jetonFcmChange(String jeton) {
    // Called from outside the activity. This is a no-op when no activity is alive or the page is
    // not ready.
    if (active != null && active.notifsAccordees() && Pont.principalPret() != null) {
      active.direJeton(jeton);
    }
  }

  /** Construit un objet JSON sans exception. */
  private static final class JSONObjectSur {
    final JSONObject o = new JSONObject();
    JSONObjectSur met(String cle, Object valeur) {
      // A null value is stored as JSONObject.NULL. Otherwise org.json's put(key, null) would
      // remove the key instead of sending an explicit null.
      try { o.put(cle, valeur == null ? JSONObject.NULL : valeur); } catch (JSONException ignored) {}
      return this;
    }
  }
}
