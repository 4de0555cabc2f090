package com.obvero.fullbackupcontent;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int full_backup_content = 2132082691;

        private xml() {
        }
    }
}
