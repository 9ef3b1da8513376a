package app.nuova;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import java.io.ByteArrayOutputStream;

/**
 * Un cliché de la fenêtre de l'appli, réduit et compressé en JPEG, rendu
 * en base64.
 */
final class Capture {

  /** Largeur maximale du cliché ; au-delà, il est réduit. */
  static final int LARGEUR_MAX = 720;

  /** Taille maximale du JPEG ; au-delà, on laisse tomber. */
  static final int OCTETS_MAX = 300 * 1024;

  interface Fin {
    /** Rendu sur le thread principal : statut ("ok", "echec", "memoire",
        "indisponible"), image JPEG en base64 (null sauf "ok") et ses
        dimensions. */
    void rendu(String statut, String imageJpegB64, int largeur, int hauteur);
  }

  private Capture() {}

  /** Photographie la fenêtre de l'appli, et elle seule. */
  static void prendre(Activity activité, Fin fin) {
    Window fenêtre = activité.getWindow();
    View décor = (fenêtre == null) ? null : fenêtre.getDecorView();
    int largeur = (décor == null) ? 0 : décor.getWidth();
    int hauteur = (décor == null) ? 0 : décor.getHeight();
    // A window not yet laid out has zero size.
    if (largeur <= 0 || hauteur <= 0) {
      fin.rendu("indisponible", null, 0, 0);
      return;
    }
    Bitmap brute;
    try {
      // ARGB_8888 takes 4 bytes per pixel: 1080×2400 is about 10 MB.
      brute = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888);
    } catch (OutOfMemoryError e) {
      fin.rendu("memoire", null, 0, 0);
      return;
    }
    Handler ici = new Handler(Looper.getMainLooper());
    // PixelCopy copies this window only; its callback runs on the main thread through ici.
    PixelCopy.request(fenêtre, brute, résultat -> {
      if (résultat != PixelCopy.SUCCESS) {
        brute.recycle();
        fin.rendu("echec", null, 0, 0);
        return;
      }
      // la mise à l'échelle et le JPEG ont leur prix : pas sur le
      // thread principal.
      new Thread(() -> {
        String b64 = null;
        int nl = 0, nh = 0;
        try {
          Bitmap petite = reduire(brute);
          nl = petite.getWidth();
          nh = petite.getHeight();
          b64 = jpeg(petite);
          // reduire may return the same bitmap; brute is recycled in finally.
          if (petite != brute) petite.recycle();
        } catch (RuntimeException | OutOfMemoryError e) {
          b64 = null; // même sort pour les deux : l'image ne partira pas
        } finally {
          brute.recycle();
        }
        String fb64 = b64;
        int fl = nl, fh = nh;
        // The result always comes back on the main thread, whatever the outcome.
        ici.post(() -> fin.rendu(
            fb64 != null ? "ok" : "echec", fb64, fl, fh));
      }).start();
    }, ici);
  }

  static Bitmap reduire(Bitmap s) {
    if (s.getWidth() <= LARGEUR_MAX) return s;
    // Keeps the aspect ratio: 1080×2400 becomes 720×1600. The height is at least 1.
    int h = Math.round(s.getHeight() * (LARGEUR_MAX / (float) s.getWidth()));
    return Bitmap.createScaledBitmap(s, LARGEUR_MAX, Math.max(1, h), true);
  }

  /** Qualité décroissante jusqu'à tenir le plafond. Une image qui ne tient
      toujours pas ne part pas. */
  static String jpeg(Bitmap img) {
    // Quality 80, then 65, then 50. The cap is 300 KiB, 307200 bytes.
    for (int q : new int[] { 80, 65, 50 }) {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      img.compress(Bitmap.CompressFormat.JPEG, q, o);
      byte[] octets = o.toByteArray();
      if (octets.length <= OCTETS_MAX)
        return Base64.encodeToString(octets, Base64.NO_WRAP);
    }
    return null;
  }
}
