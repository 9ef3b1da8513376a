package app.nuova;

public final class R {
    private R() {
    }

    public static final class color {
        public static int creme = 2131034169;
        public static int encre = 2131034174;
        public static int ic_launcher_background = 2131034181;
        public static int sauge = 2131034206;
        public static int sauge_claire = 2131034207;
        public static int sauge_foncee = 2131034208;
        public static int sauge_texte = 2131034209;
        public static int terracotta = 2131034220;
        public static int texte_doux = 2131034221;

        private color() {
        }
    }

    public static final class drawable {
        public static int bouton_principal = 2131165263;
        public static int bouton_secondaire = 2131165264;
        public static int fond_bulle = 2131165294;
        public static int ic_ecrire = 2131165303;
        public static int ic_launcher_foreground = 2131165304;
        public static int ic_micro = 2131165305;
        public static int ic_micro_creme = 2131165306;
        public static int ic_notif = 2131165307;
        public static int ic_oui = 2131165308;
        public static int ic_raccourci_aujourdhui = 2131165309;
        public static int ic_raccourci_micro = 2131165310;
        public static int raccourci_aujourdhui_avant = 2131165325;
        public static int raccourci_micro_avant = 2131165326;
        public static int rond_micro = 2131165327;

        private drawable() {
        }
    }

    public static final class id {
        public static int bulle_aide = 2131230789;
        public static int bulle_annuler = 2131230790;
        public static int bulle_carte = 2131230791;
        public static int bulle_envoyer = 2131230792;
        public static int bulle_etat = 2131230793;
        public static int bulle_rond = 2131230794;
        public static int bulle_titre = 2131230795;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_bulle = 2131427356;
        public static int activity_main = 2131427357;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int bulle_nom = 2131623965;
        public static int custom_url_scheme = 2131623991;
        public static int package_name = 2131623994;
        public static int raccourci_aujourdhui = 2131623995;
        public static int title_activity_main = 2131623998;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        public static int Theme_Nuova_Bulle = 2131689748;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int extraction = 2131820545;
        public static int file_paths = 2131820546;
        public static int shortcuts = 2131820547;

        private xml() {
        }
    }
}
