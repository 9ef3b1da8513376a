package app.nuova;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BulleActivityTest {

    @Test
    public void laBulleMontreSesTextes() {
        try (ActivityController<BulleActivity> c = Robolectric.buildActivity(BulleActivity.class).create()) {
            BulleActivity b = c.get();
            assertEquals(Textes.ECOUTE_TITRE, ((TextView) b.findViewById(R.id.bulle_titre)).getText().toString());
            assertEquals(Textes.ECOUTE_AIDE, ((TextView) b.findViewById(R.id.bulle_aide)).getText().toString());
            assertEquals(Textes.BOUTON_ENVOYER, ((TextView) b.findViewById(R.id.bulle_envoyer)).getText().toString());
            assertEquals(Textes.BOUTON_ANNULER, ((TextView) b.findViewById(R.id.bulle_annuler)).getText().toString());
        }
    }
}
