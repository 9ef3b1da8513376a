package app.nuova;

import static app.nuova.Aide.ctx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import app.nuova.doublures.PageCoach;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Les règles du pont : origine, taille, cadre, routage, navigation, commande en attente. */
@RunWith(RobolectricTestRunner.class)
public class PontTest {

    private final List<JSONObject> hote = new ArrayList<>();
    private final List<String> page = new ArrayList<>();
    private final JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
        @Override public void postMessage(String m) { page.add(m); }
        @Override public void postMessage(byte[] m) { }
    };

    @Before
    public void avant() throws Exception {
        Aide.hoteNeuf();
        Pont.definirHotePrincipal(hote::add);
    }

    private static WebViewCompat.WebMessageListener brancher(WebView vue, boolean principal) {
        Pont.brancher(vue, principal);
        return PageCoach.de(vue).ecouteur(Pont.NOM_JS);
    }

    private void poster(WebViewCompat.WebMessageListener l, WebView vue, String m, String origine, boolean cadrePrincipal) {
        l.onPostMessage(vue, new WebMessageCompat(m), Uri.parse(origine), cadrePrincipal, proxy);
    }

    @Test
    public void seulLHoteDeLAppEnHttpsEstLOrigine() {
        assertTrue(Pont.estOrigine(Uri.parse("https://coach-web.example")));
        assertTrue(Pont.estOrigine(Uri.parse("https://coach-web.example:443/x")));
        assertFalse(Pont.estOrigine(Uri.parse("https://coach-web.example:8443")));
        assertFalse(Pont.estOrigine(Uri.parse("http://coach-web.example")));
        assertFalse(Pont.estOrigine(Uri.parse("https://evil.coach-web.example")));
        assertFalse(Pont.estOrigine(null));
    }

    @Test
    public void unMessageHorsCadreHorsOrigineTropLongOuIlisibleEstIgnore() {
        WebView vue = new WebView(ctx());
        WebViewCompat.WebMessageListener l = brancher(vue, true);
        String bon = "{\"type\":\"x\",\"bourre\":\"";
        poster(l, vue, "{\"type\":\"x\"}", Pont.ORIGINE, false);
        poster(l, vue, "{\"type\":\"x\"}", "https://accueil.example", true);
        poster(l, vue, bon + "a".repeat(64 * 1024 - bon.length()) + "\"}", Pont.ORIGINE, true);
        poster(l, vue, "pas du json", Pont.ORIGINE, true);
        assertTrue(hote.isEmpty());
        poster(l, vue, bon + "a".repeat(64 * 1024 - bon.length() - 2) + "\"}", Pont.ORIGINE, true);
        assertEquals(1, hote.size());
    }

    @Test
    public void unIdAttenduPasseAvantLHotePrincipalEtLaVueSecondaireNeRemonteRien() throws Exception {
        WebView vue = new WebView(ctx());
        WebView autre = new WebView(ctx());
        WebViewCompat.WebMessageListener l = brancher(vue, true);
        WebViewCompat.WebMessageListener secondaire = brancher(autre, false);
        List<JSONObject> attendu = new ArrayList<>();
        Pont.attendre("e_1", attendu::add);
        poster(l, vue, "{\"type\":\"envoi\",\"id\":\"e_1\"}", Pont.ORIGINE, true);
        poster(secondaire, autre, "{\"type\":\"envoi\",\"id\":\"e_1\"}", Pont.ORIGINE, true);
        poster(secondaire, autre, "{\"type\":\"envoi\",\"id\":\"e_2\"}", Pont.ORIGINE, true);
        assertEquals(2, attendu.size());
        assertTrue(hote.isEmpty());
        poster(l, vue, "{\"type\":\"envoi\",\"id\":\"e_2\"}", Pont.ORIGINE, true);
        assertEquals(1, hote.size());
    }

    @Test
    public void uneNavigationLacheLeProxyEtLaCommandeEnAttenteGardeLaDerniere() throws Exception {
        WebView vue = new WebView(ctx());
        WebViewCompat.WebMessageListener l = brancher(vue, true);
        Pont.commandePrincipale(new JSONObject().put("type", "ouvrir").put("onglet", "moi"));
        Pont.commandePrincipale(new JSONObject().put("type", "ouvrir").put("onglet", "journal"));
        List<String> ordre = new ArrayList<>();
        Pont.quandPret(Pont.principal(), () -> ordre.add("action"));
        Pont.definirHotePrincipal(m -> ordre.add("hote"));
        poster(l, vue, "{\"type\":\"pret\",\"contrat\":1,\"coach\":\"marco\"}", Pont.ORIGINE, true);
        assertEquals(List.of("{\"type\":\"ouvrir\",\"onglet\":\"journal\"}"), page);
        assertEquals(List.of("action", "hote"), ordre);
        assertTrue(Pont.principal().estPret());
        assertNull(Reglages.coach(ctx()));

        Pont.pageDemarree(Pont.principal());
        assertNull(Pont.principalPret());
        assertFalse(Pont.dire(Pont.principal(), new JSONObject()));
        assertFalse(Pont.direSurProxy(Pont.principal(), new JSONObject()));
    }

    @Test
    public void lAllowlistDesExtrasEcarteLesValeursHorsFormat() throws Exception {
        Reglages.passageDecide(ctx(), true);
        ActivityController<MainActivity> c = Aide.lancer();
        c.newIntent(new Intent().putExtra(MainActivity.EXTRA_ONGLET, "M").putExtra(MainActivity.EXTRA_NOTIF, "q 1"));
        Aide.idle();
        assertEquals("{\"type\":\"ouvrir\"}", Aide.recu("ouvrir").toString());
        c.newIntent(new Intent().putExtra(MainActivity.EXTRA_ONGLET, "a".repeat(21)).putExtra(MainActivity.EXTRA_ECRAN, "consentement"));
        Aide.idle();
        assertEquals("{\"type\":\"ouvrir\",\"ecran\":\"consentement\"}", Aide.recu("ouvrir").toString());
    }

    @Test
    public void seulsLesCoachsConnusSontRetenus() {
        Reglages.coach(ctx(), "luca");
        Reglages.coach(ctx(), "marco");
        Reglages.coach(ctx(), null);
        assertEquals("luca", Reglages.coach(ctx()));
    }
}
