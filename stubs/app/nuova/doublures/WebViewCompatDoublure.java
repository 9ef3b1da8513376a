package app.nuova.doublures;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * DOUBLURE (stubs/) : la WebView d'ici sait WEB_MESSAGE_LISTENER, et les écouteurs enregistrés
 * vont à la page doublure de leur vue (PageCoach) avec leurs règles d'origine.
 */
@Implements(value = WebViewCompat.class, isInAndroidSdk = false)
public class WebViewCompatDoublure {

    /**
     * Only records the listener on the view's PageCoach, with none of the library's feature or
     * rule checks.
     */
    @Implementation
    protected static void addWebMessageListener(WebView vue, String nom, Set<String> regles,
                                                WebViewCompat.WebMessageListener ecouteur) {
        PageCoach.de(vue).ecouter(nom, regles, ecouteur);
    }

    /** Seule WEB_MESSAGE_LISTENER est en plus : le reste répond comme sans doublure. */
    @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
    public static class Fonctions {
        @Implementation
        protected static boolean isFeatureSupported(String fonction) {
            // WEB_MESSAGE_LISTENER always reads as supported.
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(fonction)
                    || reflector(Reel.class).isFeatureSupported(fonction);
        }
    }

    @ForType(WebViewFeature.class)
    interface Reel {
        @Static
        @Direct
        boolean isFeatureSupported(String fonction);
    }
}
