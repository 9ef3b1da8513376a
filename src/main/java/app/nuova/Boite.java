/*
 * Keeps an offline queue of pending items in a "boite" folder under the app's files directory: one
 * JSON file per item, named by its id, plus an optional .webm audio file with the same id. Items
 * are created by nouveau, stored by ajouter, read back oldest first by lister and premier,
 * rewritten by mettreAJour and removed by supprimer. The class-level synchronized methods
 * serialize file access within the process, and premier and vide go through lister. Each JSON row
 * is written to a .tmp file, synced, then renamed over the target.
 */
package app.nuova;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/// Boîte hors-ligne : éléments en attente d'envoi, conservés dans le dossier de l'appli
/// (une rangée JSON par élément, plus l'audio éventuel), écrits de façon atomique.
public final class Boite {

    private Boite() {}

    /**
     * TEXTE and REPONSE are also the JSON keys for the text and reply fields.
     */
    public static final String TEXTE = "texte";
    public static final String VOIX = "voix";
    public static final String REPONSE = "reponse";

    /** 6 h : au-delà, un élément est périmé. */
    public static final long PERIME_MS = 6L * 60 * 60 * 1000;

    /** Un élément de la boîte. */
    public static final class Element {
        public String id;
        public String type;
        public long creeLe;
        public String texte;      // TEXTE
        public String mime;       // VOIX
        public String q, jeton;   // REPONSE
        public String reponse;    // REPONSE
        public String notifTag;   // REPONSE
        /**
         * Both counters are persisted and read back as 0 when absent.
         */
        public int tentatives;
        public int reports;

        public boolean perime(long maintenant) {
            // Strictly greater than 6 × 60 × 60 × 1000 = 21,600,000 ms, so an item exactly that
            // old is not yet stale.
            return (maintenant - creeLe) > PERIME_MS;
        }

        /** Rangée JSON persistée de l'élément. */
        JSONObject versJson() throws JSONException {
            JSONObject o = new JSONObject();
            // With org.json, putting a null id or type removes the key, so the row reads back with
            // a null id or type and lister drops it.
            o.put("id", id);
            o.put("type", type);
            o.put("cree_le", creeLe);
            // Null optional fields are left out rather than written, so depuisJson can read them
            // back as null.
            if (texte != null) o.put(TEXTE, texte);
            if (mime != null) o.put("mime", mime);
            if (q != null) o.put("q", q);
            if (jeton != null) o.put("jeton", jeton);
            if (reponse != null) o.put(REPONSE, reponse);
            if (notifTag != null) o.put("notif_tag", notifTag);
            o.put("tentatives", tentatives);
            o.put("reports", reports);
            return o;
        }

        static Element depuisJson(JSONObject o) {
            Element e = new Element();
            e.id = o.optString("id", null);
            e.type = o.optString("type", null);
            // A missing cree_le becomes 0, which sorts the item first and makes it stale.
            e.creeLe = o.optLong("cree_le", 0);
            // Checking has() first keeps absent fields null instead of optString's empty-string
            // default.
            e.texte = o.has(TEXTE) ? o.optString(TEXTE) : null;
            e.mime = o.has("mime") ? o.optString("mime") : null;
            e.q = o.has("q") ? o.optString("q") : null;
            e.jeton = o.has("jeton") ? o.optString("jeton") : null;
            e.reponse = o.has(REPONSE) ? o.optString(REPONSE) : null;
            e.notifTag = o.has("notif_tag") ? o.optString("notif_tag") : null;
            e.tentatives = o.optInt("tentatives", 0);
            e.reports = o.optInt("reports", 0);
            return e;
        }
    }

    /** Nouvel élément de ce type, daté maintenant. */
    public static Element nouveau(String type) {
        Element e = new Element();
        // The id is "n_" followed by 32 hex digits, and it is also the base name of the item's
        // .json and .webm files.
        e.id = "n_" + UUID.randomUUID().toString().replace("-", "");
        e.type = type;
        e.creeLe = System.currentTimeMillis();
        return e;
    }

    // --- Fichiers --------------------------------------------------------------------------

    private static File dossier(Context ctx) {
        File d = new File(ctx.getFilesDir(), "boite");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static File fichierAudio(Context ctx, String id) {
        return new File(dossier(ctx), id + ".webm");
    }

    /** Brouillon jetable où le micro écrit, dans le cache. */
    public static File brouillonAudio(Context ctx) {
        File d = new File(ctx.getCacheDir(), "micro");
        if (!d.exists()) d.mkdirs();
        // nanoTime in the name keeps successive drafts apart, and the cache directory is one the
        // system may clear.
        return new File(d, "en_cours_" + System.nanoTime() + ".webm");
    }

    // --- Stockage --------------------------------------------------------------------------

    /** Ajoute un élément. L'audio est consommé : renommé dans la boîte, ou copié puis
     *  supprimé si le renommage échoue. */
    public static synchronized void ajouter(Context ctx, Element e, File audio) throws IOException {
        // Audio is placed before the row is written, so if copying throws, no row for the item
        // appears.
        if (audio != null) {
            File cible = fichierAudio(ctx, e.id);
            // renameTo reports failure by returning false, not by throwing, so the copy fallback
            // must check it.
            if (!audio.renameTo(cible)) {
                copier(audio, cible);
                audio.delete();
            }
        }
        try {
            ecrire(new File(dossier(ctx), e.id + ".json"), e.versJson().toString());
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }

    /** Réécrit la rangée d'un élément encore en boîte (compteurs de tentatives/reports).
     *  Sans effet si l'élément n'y est plus. */
    public static synchronized void mettreAJour(Context ctx, Element e) {
        File f = new File(dossier(ctx), e.id + ".json");
        // The existence check stops an item removed by supprimer from being recreated by a late
        // counter update.
        if (!f.exists()) return;
        try {
            ecrire(f, e.versJson().toString());
        } catch (Exception ignore) {
            // Échec de mise à jour ignoré.
        }
    }

    public static synchronized void supprimer(Context ctx, String id) {
        // Missing files are ignored because delete just returns false.
        new File(dossier(ctx), id + ".json").delete();
        fichierAudio(ctx, id).delete();
    }

    /** Tous les éléments, du plus ancien au plus récent. Supprime les rangées illisibles. */
    public static synchronized List<Element> lister(Context ctx) {
        // The suffix filter skips .tmp and .webm files.
        File[] fs = dossier(ctx).listFiles((d, nom) -> nom.endsWith(".json"));
        List<Element> r = new ArrayList<>();
        if (fs == null) return r;
        for (File f : fs) {
            try {
                Element e = Element.depuisJson(new JSONObject(lire(f)));
                // Rows without an id or type are skipped but stay on disk, unlike unparsable rows,
                // which are deleted.
                if (e.id != null && e.type != null) r.add(e);
            } catch (Exception ex) {
                f.delete(); // rangée illisible : on la retire
            }
        }
        // Ties in creeLe keep listFiles order, which is unspecified.
        r.sort((x, y) -> Long.compare(x.creeLe, y.creeLe));
        return r;
    }

    /** Le plus ancien élément dont l'id n'est pas dans {@code sauf}. Null si aucun. */
    public static Element premier(Context ctx, Collection<String> sauf) {
        // Each call reads and parses every row, and sauf must not be null.
        for (Element e : lister(ctx)) {
            if (!sauf.contains(e.id)) return e;
        }
        return null;
    }

    public static boolean vide(Context ctx) {
        return lister(ctx).isEmpty();
    }

    public static byte[] lireAudio(Context ctx, String id) throws IOException {
        File f = fichierAudio(ctx, id);
        try (FileInputStream in = new FileInputStream(f)) {
            // Reads until the buffer is full or EOF; if the file shrank meanwhile, only the bytes
            // read are returned. A missing file throws FileNotFoundException.
            byte[] b = new byte[(int) f.length()];
            int lu = 0;
            while (lu < b.length) {
                int k = in.read(b, lu, b.length - lu);
                if (k < 0) break;
                lu += k;
            }
            return lu == b.length ? b : Arrays.copyOf(b, lu);
        }
    }

    // --- E/S atomiques ---------------------------------------------------------------------

    private static void copier(File de, File vers) throws IOException {
        try (FileInputStream in = new FileInputStream(de);
             FileOutputStream out = new FileOutputStream(vers)) {
            byte[] tampon = new byte[16 * 1024];
            int k;
            while ((k = in.read(tampon)) > 0) out.write(tampon, 0, k);
        }
    }

    private static void ecrire(File f, String texte) throws IOException {
        // The temporary file sits beside the target, so the rename stays within one directory.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(texte.getBytes(StandardCharsets.UTF_8));
            // Syncing before the rename means the renamed file already holds the full bytes.
            out.getFD().sync();
        }
        if (!tmp.renameTo(f)) {
            // Cible existante sur certains FS : supprimer puis recommencer.
            f.delete();
            // Between the delete and this rename, the row exists only as the .tmp file, which
            // lister does not read.
            if (!tmp.renameTo(f)) throw new IOException("écriture de la boîte impossible");
        }
    }

    private static String lire(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[(int) f.length()];
            int lu = 0;
            while (lu < b.length) {
                int k = in.read(b, lu, b.length - lu);
                if (k < 0) break;
                lu += k;
            }
            // Only the bytes actually read are decoded as UTF-8.
            return new String(b, 0, lu, StandardCharsets.UTF_8);
        }
    }
}
