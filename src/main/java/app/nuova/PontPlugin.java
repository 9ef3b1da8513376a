package app.nuova;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Branche la vue de Capacitor au pont, comme vue principale.
 */
@CapacitorPlugin(name = "NuovaPont")
public class PontPlugin extends Plugin {

    @Override
    public void load() {
        // true: this view's untargeted messages go to the main host.
        Pont.brancher(getBridge().getWebView(), true);
    }
}
