package app.nuova;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;

import org.json.JSONObject;

public class BulleActivity extends AppCompatActivity {

  static final String EXTRA_Q = "q";
  static final String EXTRA_TAG = "tag";
  static final String EXTRA_COACH = "coach";

  /** Cadence de mesure du niveau du micro. */
  private static final long CADENCE_MS = 100;
  /** Sans réponse au bout de ce délai, l'envoi est annoncé comme mis de
      côté et la bulle se ferme. */
  private static final long ATTENTE_ENVOI_MS = 15000;

  private TextView titre, aide, etat;
  private View rond;
  private Button envoyer, annuler;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaRecorder enregistreur;
  private File fichier;
  private DetecteurSilence detecteur;
  private long debut;
  private boolean enregistre = false;
  /** Un résultat a été montré puis l'activité se ferme toute seule. */
  private boolean fini = false;
  private boolean pontOuvertParMoi = false;

  private String q, tag, coach;
  private String idElement;
  private String idVerif;
  private Boite.Element monElement;

  private ActivityResultLauncher<String> demandeMicro;

  private final Runnable mesure = new Runnable() {
    @Override
    public void run() {
      // Once recording has stopped, the loop ends here without posting itself again.
      if (!enregistre || enregistreur == null) return;
      int amp = 0;
      try {
        amp = enregistreur.getMaxAmplitude();
      } catch (RuntimeException ignorée) {
        // l'enregistreur n'est plus prêt : on rend la main au détecteur
        // avec une lecture muette.
      }
      // le rond "respire" sur la voix, sans jamais crier.
      float s = 1f + Math.min(0.35f, amp / 20000f);
      rond.setScaleX(s);
      rond.setScaleY(s);
      DetecteurSilence.Decision d = detecteur.echantillon(
          System.currentTimeMillis() - debut, amp);
      if (d == DetecteurSilence.Decision.CONTINUER) {
        handler.postDelayed(this, CADENCE_MS);
      } else {
        // Every stop decision goes through arreter(false), which decides on its own whether speech
        // was heard.
        arreter(false);
      }
    }
  };

  @Override
  protected void onCreate(Bundle e) {
    super.onCreate(e);
    setContentView(R.layout.activity_bulle);
    titre = findViewById(R.id.bulle_titre);
    aide = findViewById(R.id.bulle_aide);
    etat = findViewById(R.id.bulle_etat);
    rond = findViewById(R.id.bulle_rond);
    envoyer = findViewById(R.id.bulle_envoyer);
    annuler = findViewById(R.id.bulle_annuler);

    titre.setText(Textes.ECOUTE_TITRE);
    aide.setText(Textes.ECOUTE_AIDE);
    envoyer.setText(Textes.BOUTON_ENVOYER);
    annuler.setText(Textes.BOUTON_ANNULER);
    envoyer.setOnClickListener(v -> arreter(true));
    annuler.setOnClickListener(v -> abandonner());

    Intent i = getIntent();
    q = i.getStringExtra(EXTRA_Q);
    // q is kept only if it is 4 to 64 letters, digits, underscores or hyphens. Otherwise it is
    // dropped, and the tag goes with it.
    if (q != null && !q.matches("[A-Za-z0-9_-]{4,64}")) q = null;
    tag = (q != null)
        ? i.getStringExtra(EXTRA_TAG) : null;
    // With a valid q but no tag extra, the tag is derived from q.
    if (q != null && tag == null) tag = Notifs.tagDeQuestion(q);
    coach = i.getStringExtra(EXTRA_COACH);
    if (coach == null) coach = Reglages.coach(this);

    demandeMicro = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(), accordé -> {
          if (accordé) demarrer(); else montrerMicroRefuse();
        });

    // Rotation pendant qu'elle parle : l'instance d'avant nous a passé son
    // écoute, on la poursuit.
    @SuppressWarnings("deprecation")
    Object[] reprise = (Object[]) getLastCustomNonConfigurationInstance();
    if (reprise != null) {
      enregistreur = (MediaRecorder) reprise[0];
      fichier = (File) reprise[1];
      detecteur = (DetecteurSilence) reprise[2];
      debut = (Long) reprise[3];
      enregistre = true;
      handler.postDelayed(mesure, CADENCE_MS);
      verifierAccordPendantQuElleParle();
      return;
    }

    // Sans contrat vu ou sans Pont disponible, on n'enregistre pas : on
    // ouvre l'appli sur l'onglet de la coach, micro demandé.
    if (!Reglages.contratVu(this) || !Pont.disponible()) {
      ouvrirApp(MainActivity.EXTRA_ONGLET, "giulia", true);
      return;
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED) {
      demarrer();
    } else {
      demandeMicro.launch(Manifest.permission.RECORD_AUDIO);
    }
  }

  @SuppressWarnings("deprecation") // MediaRecorder() nu : repli d'avant l'API 31
  private void demarrer() {
    fichier = Boite.brouillonAudio(this);
    detecteur = new DetecteurSilence();
    try {
      enregistreur = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
          ? new MediaRecorder(this) : new MediaRecorder();
      // VOICE_RECOGNITION : capture pensée pour la voix.
      enregistreur.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
      enregistreur.setOutputFormat(MediaRecorder.OutputFormat.WEBM);
      enregistreur.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
      enregistreur.setAudioChannels(1);
      // Opus en mono à 48 kHz, 32 kb/s.
      enregistreur.setAudioSamplingRate(48000);
      enregistreur.setAudioEncodingBitRate(32000);
      // The recorder's own cap matches the detector's DUREE_MAX_MS (120 s), so both limits agree.
      enregistreur.setMaxDuration((int) DetecteurSilence.DUREE_MAX_MS);
      enregistreur.setOutputFile(fichier.getAbsolutePath());
      enregistreur.prepare();
      enregistreur.start();
    } catch (Exception erreur) {
      libererEnregistreur();
      montrerMicroRefuse();
      return;
    }
    // Set only after start() succeeded, so arreter and effacer never stop a recorder that never
    // started.
    enregistre = true;
    debut = System.currentTimeMillis();
    handler.postDelayed(mesure, CADENCE_MS);
    // Vérification de l'accord PENDANT qu'elle parle : le souvenir local
    // sert au geste, le coach a le dernier mot.
    verifierAccordPendantQuElleParle();
  }

  /** Ouvre le Pont sans écran si besoin et demande au coach de vérifier
      l'accord. S'il répond consentement ou pas inscrite, on lâche
      l'enregistrement et on ouvre l'appli sur l'écran voulu. */
  private void verifierAccordPendantQuElleParle() {
    // Reuse the main channel when it is ready; otherwise open a headless one and remember to
    // release it.
    Pont.Canal c = Pont.principalPret();
    if (c == null) {
      c = PontSansEcran.ouvrir(this);
      pontOuvertParMoi = true;
    }
    final Pont.Canal canal = c;
    idVerif = "v_" + System.nanoTime();
    // The first reply ends the check. Any status other than these two leaves the recording
    // running.
    Pont.attendre(idVerif, message -> {
      Pont.oublier(idVerif);
      libererPont();
      String statut = message.optString("statut", "");
      if ("consentement".equals(statut) || "pas_inscrite".equals(statut)) {
        // le coach a le dernier mot : pas de voix confiée, on lâche
        // l'enregistrement (et l'élément local s'il a déjà été posé) et
        // on suit son chemin d'écran.
        effacer();
        // idElement is set only once confier ran, so an already queued item is withdrawn too.
        if (idElement != null) Boite.supprimer(this, idElement);
        if ("consentement".equals(statut)) {
          ouvrirApp(MainActivity.EXTRA_ECRAN, "consentement", false);
        } else {
          ouvrirApp(null, null, false);
        }
      }
    });
    Pont.quandPret(canal, () -> {
      // Nothing is asked once a result has been shown.
      if (fini) return;
      try {
        Pont.dire(canal, new JSONObject().put("type", "verifier_voix").put("id", idVerif));
      } catch (Exception ignorée) {}
    });
  }

  /**
   * Fin d'écoute, par le bouton "Envoyer" ({@code parLeBouton}) ou par le
   * détecteur. La voix n'est confiée que si l'enregistrement s'est arrêté
   * proprement et que de la parole a été entendue.
   */
  private void arreter(boolean parLeBouton) {
    if (!enregistre) return; // déjà tranché (accord refusé, timer…)
    enregistre = false;
    handler.removeCallbacks(mesure);
    boolean valide = true;
    try {
      // stop() throws if nothing was captured.
      enregistreur.stop();
    } catch (RuntimeException e) {
      // stop() s'il n'a rien enregistré : le fichier est inexploitable.
      valide = false;
    }
    libererEnregistreur();
    envoyer.setEnabled(false);
    annuler.setEnabled(false);
    boolean aEntenduParler = detecteur != null && detecteur.aEntenduDeLaParole();
    if (!valide || !aEntenduParler) {
      // rien d'exploitable : on efface et on propose de réessayer plutôt
      // que de poster une note vide.
      effacerFichier();
      montrerEtFermer(Textes.RIEN_ENTENDU, 2500);
      return;
    }
    confier();
  }

  private void confier() {
    Boite.Element e = Boite.nouveau(Boite.VOIX);
    e.mime = "audio/webm";
    e.q = q;
    e.notifTag = tag;
    try {
      Boite.ajouter(this, e, fichier);
    } catch (Exception erreur) {
      // la boîte n'a pas pu prendre la voix : on efface et on renvoie
      // vers l'appli.
      effacerFichier();
      montrerEtFermer(Textes.OUVRIR_APP, 2500);
      return;
    }
    // The box now holds the file; clearing the field keeps effacerFichier from deleting it.
    fichier = null; // l'élément en possède le contenu : plus rien à effacer
    idElement = e.id;
    monElement = e;
    // surEtat tranche dès que le suivi annonce quelque chose.
    Suivi.ecouter(idElement, this::surEtat);
    // Launched even offline: the item stays in the box for later.
    TravailEnvoi.lancer(this);
    if (!enLigne(this)) {
      // hors-ligne d'office : inutile d'attendre quoi que ce soit.
      surEtat(Suivi.Etat.DE_COTE, coach);
      return;
    }
    montrer(Textes.ENVOI_EN_COURS);
    // After 15 s without news, the note is announced as set aside.
    handler.postDelayed(() -> {
      if (!fini) surEtat(Suivi.Etat.DE_COTE, coach);
    }, ATTENTE_ENVOI_MS);
  }

  private void surEtat(Suivi.Etat etatAnnoncé, String coachAnnoncé) {
    if (coachAnnoncé != null) coach = coachAnnoncé;
    // fini is set as soon as a result is shown, so a late state never replaces it.
    if (fini) {
      // hors délai : l'utilisatrice est déjà ailleurs. Un envoi réussi
      // pose quand même son issue en notification.
      if (etatAnnoncé == Suivi.Etat.ENVOYE && monElement != null) {
        Notifs.issue(this, monElement, etatAnnoncé, coach);
      }
      return;
    }
    switch (etatAnnoncé) {
      case ENVOYE:
        montrerEtFermer("✓ " + Textes.envoye(coach), 1400);
        break;
      case DE_COTE:
        // l'élément reste dans la boîte ; on cesse seulement de le suivre ici.
        if (idElement != null) Suivi.oublier(idElement);
        montrerEtFermer(Textes.DE_COTE, 2600);
        break;
      case PAS_COMPRIS:
        montrerEtFermer(Textes.PAS_COMPRIS, 2600);
        break;
      case CONSENTEMENT:
        ouvrirApp(MainActivity.EXTRA_ECRAN, "consentement", false);
        break;
      case PAS_INSCRITE:
        ouvrirApp(null, null, false);
        break;
      default:
        // un état qu'on ne sait pas montrer se dit dans l'appli.
        ouvrirApp(MainActivity.EXTRA_ONGLET, "giulia", false);
        break;
    }
  }

  /** Annuler : l'enregistrement et son fichier sont effacés. */
  private void abandonner() {
    effacer();
    terminer();
  }

  private void effacer() {
    if (enregistre) {
      enregistre = false;
      handler.removeCallbacks(mesure);
      try { enregistreur.stop(); } catch (RuntimeException ignorée) {
        // s'il n'a rien enregistré, stop() lève aussi.
      }
    }
    libererEnregistreur();
    effacerFichier();
  }

  private void montrerMicroRefuse() {
    montrer(Textes.MICRO_REFUSE);
    // The buttons may have been disabled by arreter; they are reused here for settings and close.
    envoyer.setEnabled(true);
    annuler.setEnabled(true);
    envoyer.setText(Textes.BOUTON_REGLAGES);
    annuler.setText(Textes.BOUTON_FERMER);
    envoyer.setOnClickListener(v -> {
      startActivity(new Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", getPackageName(), null)));
      terminer();
    });
    annuler.setOnClickListener(v -> terminer());
  }

  /** Ouvre l'appli là où la suite se joue, puis ferme la bulle. */
  private void ouvrirApp(String cle, String valeur, boolean micro) {
    // NEW_TASK is needed to start it from this separate bubble; SINGLE_TOP reuses an instance
    // already on top.
    Intent i = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (cle != null) i.putExtra(cle, valeur);
    if (micro) i.putExtra(MainActivity.EXTRA_MICRO, true);
    startActivity(i);
    terminer();
  }

  private void montrer(String message) {
    aide.setVisibility(View.GONE);
    etat.setVisibility(View.VISIBLE);
    etat.setText(message);
  }

  private void montrerEtFermer(String message, long aprèsMs) {
    montrer(message);
    rond.setScaleX(1f);
    rond.setScaleY(1f);
    // Set before the delay so the timeout and later states see the result as shown.
    fini = true;
    handler.postDelayed(this::terminer, aprèsMs);
  }

  private void terminer() {
    fini = true;
    if (!isFinishing()) finish();
  }

  private void libererEnregistreur() {
    if (enregistreur != null) {
      try { enregistreur.release(); } catch (RuntimeException ignorée) {
        // rien à libérer de plus.
      }
      enregistreur = null;
    }
  }

  private void effacerFichier() {
    if (fichier != null) {
      fichier.delete();
      fichier = null;
    }
  }

  private void libererPont() {
    if (pontOuvertParMoi) {
      pontOuvertParMoi = false;
      PontSansEcran.liberer();
    }
  }

  /**
   * A network without VALIDATED (no checked internet access) counts as offline.
   */
  static boolean enLigne(Context ctx) {
    ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
    if (cm == null) return false;
    Network réseau = cm.getActiveNetwork();
    NetworkCapabilities capacités =
        (réseau == null) ? null : cm.getNetworkCapabilities(réseau);
    return capacités != null
        && capacités.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Rotation keeps the recording going.
    if (!enregistre || isChangingConfigurations()) return;
    // la main passe à une autre appli (un appel, par exemple) : on tranche
    // tout de suite avec la parole captée.
    if (isFinishing()) effacer();
    else arreter(false);
  }

  /** Rotation : l'écoute en cours passe à la nouvelle instance, sans être
      arrêtée ni effacée ici. */
  @Override
  @SuppressWarnings("deprecation")
  public Object onRetainCustomNonConfigurationInstance() {
    if (!enregistre) return null;
    Object[] reprise = {enregistreur, fichier, detecteur, debut};
    enregistre = false;
    enregistreur = null;
    fichier = null;
    return reprise;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    fini = true;
    // Drops the measuring loop, the send timeout and any pending delayed close.
    handler.removeCallbacksAndMessages(null);
    // Still true only if onStop did not already decide and no rotation took the recording over.
    if (enregistre) effacer(); // fermée sans qu'on passe par stop()
    libererEnregistreur();
    if (idElement != null) Suivi.oublier(idElement);
    if (idVerif != null) Pont.oublier(idVerif);
    libererPont();
  }
}
