/*
 * Boots the app under Robolectric the way the launcher would, then reports and renders what came
 * up. The host is prepared and put online and Firebase is initialised. MainActivity is then built
 * from the package's own launch intent, and the main looper is drained so the page handshake can
 * run. The run prints the URL loaded into the bridge's WebView, every line the coach page stub
 * logged, and the title of any alert dialog still showing. Finally it draws the activity window,
 * with that dialog centred on top, into a PNG under target.
 */
package app.nuova;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.nuova.doublures.BackendFcm;
import app.nuova.doublures.PageCoach;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Démarre l'app sous Robolectric comme le lanceur : l'intention du lanceur, puis MainActivity.
 * La page du coach est sa doublure (stubs/). Dit ce que l'app a fait, ce qui passe entre elle
 * et la page, et enregistre une image de sa fenêtre dans target/nuova.png.
 * Lancée par le README : mvn test -Dtest=Demarrer
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Demarrer {

    @Test
    public void demarrer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // This must run before the activity is built, because the bridge and WorkManager need the
        // WebView package and the startup provider that it sets up.
        Hote.preparer();
        Hote.enLigne(true);
        BackendFcm.initialiser(ctx);
        Intent lanceur = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        System.out.println("Lanceur : " + lanceur);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, lanceur).setup();
        // setup() only drives the lifecycle; draining the looper also runs posted work, such as
        // the page callbacks, before anything is read.
        ShadowLooper.idleMainLooper();
        MainActivity a = c.get();
        ShadowWebView vue = shadowOf(a.getBridge().getWebView());
        System.out.println("Vue principale : " + vue.getLastLoadedUrl());
        PageCoach.JOURNAL.forEach(System.out::println);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            System.out.println("Dialogue : " + shadowOf(d).getTitle());
        }
        // La fenêtre de l'activité, et par-dessus celle du dialogue s'il est montré.
        View fond = a.getWindow().getDecorView();
        // The size comes from the decor view as laid out by setup(); a zero width or height would
        // make createBitmap throw.
        Bitmap image = Bitmap.createBitmap(fond.getWidth(), fond.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas toile = new Canvas(image);
        fond.draw(toile);
        if (d != null && d.isShowing()) {
            View dialogue = d.getWindow().getDecorView();
            // The dialog is drawn on the same canvas, shifted by half the size difference on each
            // axis so that it sits centred. For example, a 1080x1920 window and an 800x600 dialog
            // give an offset of 140, 660.
            toile.translate((fond.getWidth() - dialogue.getWidth()) / 2f, (fond.getHeight() - dialogue.getHeight()) / 2f);
            dialogue.draw(toile);
        }
        try (FileOutputStream out = new FileOutputStream("target/nuova.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Image : target/nuova.png");
    }
}
