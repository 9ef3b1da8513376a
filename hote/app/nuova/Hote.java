package app.nuova;

import android.content.pm.PackageInfo;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * La part de l'hôte : ce qu'un téléphone fait et que Robolectric ne fait pas. Un paquet WebView
 * est installé, et les fournisseurs de démarrage du manifeste sont créés (WorkManager).
 * Sert à la commande de démarrage et aux tests, jamais au code de l'app.
 */
public final class Hote {

    private Hote() {
    }

    public static void preparer() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(InitializationProvider.class, "app.nuova.androidx-startup");
    }
}
