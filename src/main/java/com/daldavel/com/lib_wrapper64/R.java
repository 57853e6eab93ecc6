package com.daldavel.com.lib_wrapper64;

public final class R {

    private R() {
    }

    /**
     * Resource id's holder.
     */
    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f0f0254;
    }
}
