/*
 * Supplies what a real phone provides and Robolectric does not, for the launch command and for the
 * tests. preparer gives WebView lookups a package to report and creates the manifest's
 * androidx.startup provider so WorkManager initialises; it is called on each fresh host before any
 * activity is built. enLigne switches the shadow ConnectivityManager between a validated Wi-Fi
 * network and no network. It then replays the change to every registered network callback, so code
 * that listens for changes, rather than polling, sees it too.
 */
package app.nuova;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * La part de l'hôte : ce qu'un téléphone fait et que Robolectric ne fait pas. Un paquet WebView
 * est installé, les fournisseurs de démarrage du manifeste sont créés (WorkManager), et le
 * téléphone est en ligne ou non.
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
        // This registers and creates the startup provider under this authority, which runs its
        // initializers, WorkManager's among them.
        Robolectric.setupContentProvider(InitializationProvider.class, "app.nuova.androidx-startup");
    }

    /** Le téléphone gagne ou perd un réseau qui mène à internet (vérifié). */
    public static void enLigne(boolean oui) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager s = shadowOf(cm);
        // The active network is read before it changes: when going offline, the lost network is
        // the one that was active, and callbacks must be told about that object.
        Network perdu = cm.getActiveNetwork();
        s.setActiveNetworkInfo(oui ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Online, the new info yields a new active network; offline, the previous one is reused,
        // so that onLost names the network that actually went away.
        Network reseau = oui ? cm.getActiveNetwork() : perdu;
        // Offline, the capabilities stay empty, so a check on the lost network finds neither
        // internet nor validated.
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        if (oui) {
            shadowOf(c).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        s.setNetworkCapabilities(reseau, c);
        // Each callback is invoked directly on this thread, once, with the same network and
        // capabilities that were just stored.
        for (ConnectivityManager.NetworkCallback rappel : s.getNetworkCallbacks()) {
            if (oui) rappel.onCapabilitiesChanged(reseau, c); else rappel.onLost(reseau);
        }
    }
}
