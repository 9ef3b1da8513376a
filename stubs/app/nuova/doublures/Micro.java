package app.nuova.doublures;

import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * DOUBLURE (stubs/) : le micro. Le fichier WAV (PCM 16 bits mono) que le run choisit passe dans
 * la pièce à partir de entendre(), au fil de l'horloge que lisent BulleActivity et
 * DetecteurSilence ; un enregistreur n'en capte que ce qui passe pendant qu'il tourne.
 * getMaxAmplitude rend la crête des échantillons entendus depuis l'appel précédent ; stop()
 * écrit ce qui a été capté dans le fichier de sortie, et lève, comme le vrai, quand rien n'a
 * été capté.
 */
@Implements(MediaRecorder.class)
public class Micro extends ShadowMediaRecorder {

    private static short[] son = new short[0];
    private static int frequence = 16000;
    /** Heure où le son a commencé à passer. */
    private static long origine;

    private String sortie;
    private long debut = -1;
    private int lu;

    /** Ce son commence à passer maintenant. */
    public static void entendre(File wav) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        b.position(12);
        short[] pcm = new short[0];
        while (b.remaining() >= 8) {
            int id = b.getInt();
            int taille = b.getInt();
            if (id == 0x20746d66) { // "fmt "
                frequence = b.getInt(b.position() + 4);
            } else if (id == 0x61746164) { // "data"
                pcm = new short[Math.min(taille, b.remaining()) / 2];
                b.asShortBuffer().get(pcm);
                break;
            }
            b.position(b.position() + taille);
        }
        son = pcm;
        origine = System.currentTimeMillis();
    }

    @Resetter
    public static void reinitialiser() {
        son = new short[0];
        frequence = 16000;
    }

    @Override
    @Implementation
    protected void setOutputFile(String chemin) {
        super.setOutputFile(chemin);
        sortie = chemin;
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        debut = System.currentTimeMillis();
        lu = 0;
    }

    /** Échantillon du son qui passe à l'heure t. */
    private static int position(long t) {
        return (int) Math.max(0, Math.min(son.length, (t - origine) * frequence / 1000));
    }

    @Implementation
    protected int getMaxAmplitude() {
        if (debut < 0) return 0;
        int fin = position(System.currentTimeMillis());
        int crete = 0;
        for (int i = Math.max(lu, position(debut)); i < fin; i++) crete = Math.max(crete, Math.abs((int) son[i]));
        lu = Math.max(lu, fin);
        return Math.min(crete, 32767);
    }

    @Override
    @Implementation
    protected void stop() {
        int de = debut < 0 ? 0 : position(debut);
        int n = debut < 0 ? 0 : position(System.currentTimeMillis()) - de;
        super.stop();
        debut = -1;
        if (n == 0) throw new IllegalStateException("stop() : rien n'a été capté");
        ByteBuffer pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = de; i < de + n; i++) pcm.putShort(son[i]);
        try (FileOutputStream out = new FileOutputStream(sortie)) {
            out.write(pcm.array());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
