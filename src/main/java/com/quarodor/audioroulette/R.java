package com.quarodor.audioroulette;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}

        public static int tiro_real = 2131492872;
        public static int blip_confirmar = 2131492864;
        public static int disparo_martelo = 2131492868;
        public static int blip_menu = 2131492865;
        public static int click_falso = 2131492866;
        public static int recarregar = 2131492871;
        public static int dano_sofrido = 2131492867;
        public static int usar_adrenalina = 2131492873;
        public static int usar_algemas = 2131492874;
        public static int usar_serra = 2131492881;
        public static int usar_inversor = 2131492878;
        public static int usar_lupa = 2131492879;
        public static int usar_remedio = 2131492880;
        public static int usar_celular = 2131492875;
        public static int usar_cerveja = 2131492876;
        public static int usar_cigarro = 2131492877;
        public static int musica_fundo = 2131492870;
    }

    public static final class string {
        private string() {}

        public static int gcm_defaultSenderId = 2131558460;
        public static int project_id = 2131558465;
        public static int google_api_key = 2131558461;
        public static int google_app_id = 2131558462;
        public static int google_crash_reporting_api_key = 2131558463;
        public static int google_storage_bucket = 2131558464;
        public static int app_name = 2131558430;
        public static int url_atualizacao = 2131558466;
    }

    public static final class style {
        private style() {}

        public static int Theme_AudioRoulette = 2131624202;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131755008;
    }
}
