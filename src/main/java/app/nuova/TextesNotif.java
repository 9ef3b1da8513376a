package app.nuova;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Textes des notifications : pour chaque type de question, le texte de la bulle et ses actions.
 */
public final class TextesNotif {

  /** Texte affiché dans la bulle et boutons d'action d'une question du coach. */
  public static final class Texte {
    public final String corps;
    public final String oui;
    public final String micro;

    Texte(String corps, String oui, String micro) {
      this.corps = corps;
      this.oui = oui;
      this.micro = micro;
    }
  }

  /** Libellé du champ libre où la personne écrit sa réponse. */
  public static final String ECRIRE_INDICE = "Ta réponse";
  public static final String ECRIRE = "Écrire";
  /** Début du texte d'accusé après l'envoi ; le nom du coach vient de nomDuCoach. */
  public static final String CONFIRMATION_DEBUT = "Message bien envoyé à ";

  private static final Map<String, Texte> TABLE;

  static {
    Map<String, Texte> carte = new HashMap<>();
    // Keys are the types passed to pour, and this is the only type listed.
    carte.put("tout_mange", new Texte("Ton assiette de tout à l’heure, tu l’as finie ? Dis-le-moi, on s’adapte.",
        "Oui, tout", "Répondre au micro"));
    // The table is fixed once the class is loaded, and any put on it throws.
    TABLE = Collections.unmodifiableMap(carte);
  }

  private TextesNotif() {}

  /** Renvoie le texte d'une question reconnue par la table, ou null si le type est inconnu. */
  public static Texte pour(String type) {
    // A null type gives null without a lookup, and an unknown type also gives null.
    return type == null ? null : TABLE.get(type);
  }

  /** Nom affiché d'un coach, tel qu'écrit dans le message d'accusé. */
  public static String nomDuCoach(String coach) {
    // Any value other than "luca", including null, gives "Giulia".
    return "luca".equals(coach) ? "Luca" : "Giulia";
  }

  /** Texte d'accusé pour un coach donné. */
  public static String confirmation(String coach) {
    return CONFIRMATION_DEBUT + nomDuCoach(coach);
  }
}
