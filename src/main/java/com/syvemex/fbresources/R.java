package com.syvemex.fbresources;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int facebook_app_id = 2131886263;
        public static final int facebook_client_token = 2131886264;

        private string() {
        }
    }
}
