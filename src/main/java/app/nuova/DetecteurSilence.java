package app.nuova;

/**
 * Décide quand arrêter l'écoute, à partir des seules amplitudes fournies
 * par le micro local (MediaRecorder.getMaxAmplitude, 0..32767).
 *
 * Séparé d'Android : la décision n'est qu'une question d'amplitudes et
 * d'instants, elle se teste seule.
 *
 * Le seuil de parole suit le fond de bruit (2,5 fois la plus basse crête
 * non nulle, borné entre SEUIL_MIN et SEUIL_MAX) ; le silence de fin se
 * mesure sous 70 % de ce seuil.
 */
public final class DetecteurSilence {

  /** Plancher absolu : sous ça, c'est le souffle du micro, pas de la parole. */
  public static final int SEUIL_MIN = 1800;
  /** Plafond : une voix forte ne doit pas exiger de hurler. */
  public static final int SEUIL_MAX = 9000;

  /** Une crête seule est un clic, pas de la voix. */
  public static final int PAROLE_MIN_LECTURES = 2;

  /** Durée de silence après la parole qui met fin à l'écoute. */
  public static final long SILENCE_FIN_MS = 1500;

  /** Sans parole au bout de ce délai, on arrête sans rien confier. */
  public static final long ATTENTE_PAROLE_MS = 8000;

  /** Filet de sécurité, égal au plafond de l'enregistreur. */
  public static final long DUREE_MAX_MS = 120_000;

  /** Décision après échantillon. */
  public enum Decision {
    /** on continue d'écouter. */
    CONTINUER,
    /** la voix s'est tue : on arrête, on confie ce qu'on a gardé. */
    ARRETER_SILENCE,
    /** rien n'a dépassé le bruit de fond : il n'y a rien à confier. */
    ARRETER_RIEN,
    /** filet de sécurité : on confie ce qui a été parlé. */
    ARRETER_DUREE,
  }

  // Nombre maximal d'échantillons gardés ; au-delà, les suivants ne sont
  // plus enregistrés.
  private static final int CAPACITE = 4000;

  private final int[] amplitudes = new int[CAPACITE];
  private final long[] instants = new long[CAPACITE];
  private int nombre = 0;

  /** Instant du premier échantillon. */
  private long debut = -1;
  /** Plus basse crête non nulle vue. MAX_VALUE tant que rien n'a été capté. */
  private int plancher = Integer.MAX_VALUE;
  private int seuil = SEUIL_MIN;
  private boolean parole = false;

  public boolean aEntenduDeLaParole() {
    return parole;
  }

  /** Seuil courant. */
  public int seuil() {
    return seuil;
  }

  /**
   * @param instantMs temps écoulé depuis le début de l'écoute
   * @param amplitude getMaxAmplitude() de l'enregistreur, depuis sa
   *                  lecture précédente
   */
  public Decision echantillon(long instantMs, int amplitude) {
    // Out-of-range readings are clamped to 0..32767.
    int captée = Math.max(0, Math.min(32767, amplitude));
    // The first sample fixes the origin, so age is measured from it.
    if (debut < 0) debut = instantMs;
    long âge = instantMs - debut;
    // Beyond 4000 samples readings are not stored. At a 100 ms cadence, 120 s is about 1200.
    if (nombre < CAPACITE) {
      amplitudes[nombre] = captée;
      instants[nombre] = instantMs;
      nombre++;
    }

    // Le seuil suit le fond de bruit : 2,5 fois la plus basse crête non
    // nulle, borné.
    if (captée > 0 && captée < plancher) plancher = captée;
    long base = (plancher == Integer.MAX_VALUE) ? 0 : plancher;
    // A floor of 1000 gives 2500. A floor of 500 gives 1250, raised to 1800. A floor of 5000 gives
    // 12500, capped at 9000.
    seuil = (int) Math.max(SEUIL_MIN, Math.min(SEUIL_MAX, Math.round(base * 2.5)));

    // Once speech is heard it stays heard, even if the threshold later rises.
    if (!parole) {
      int forts = 0;
      // All stored readings are counted against the current threshold, since the floor may have
      // dropped.
      for (int i = 0; i < nombre; i++) if (amplitudes[i] >= seuil) forts++;
      parole = forts >= PAROLE_MIN_LECTURES;
    }

    // The duration cap is checked before anything else.
    if (âge >= DUREE_MAX_MS) {
      return parole ? Decision.ARRETER_DUREE : Decision.ARRETER_RIEN;
    }
    if (!parole) {
      // Pas encore de parole : on attend jusqu'à ATTENTE_PAROLE_MS.
      return (âge >= ATTENTE_PAROLE_MS) ? Decision.ARRETER_RIEN : Decision.CONTINUER;
    }

    // Une lecture compte comme voix si elle dépasse 70 % du seuil.
    double bar = seuil * 0.7;
    // With no reading above the bar, silence is counted from the first sample.
    long dernierFort = debut;
    for (int i = nombre - 1; i >= 0; i--) {
      if (amplitudes[i] >= bar) {
        dernierFort = instants[i];
        break;
      }
    }
    return (instantMs - dernierFort >= SILENCE_FIN_MS)
        ? Decision.ARRETER_SILENCE : Decision.CONTINUER;
  }
}
