package com.seldavex.companion;

public final class R {
    private R() {}

    public static final class id {
        public static int scanQrButton = 0x7f08017e;
        public static int pairingCodeInput = 0x7f08015c;
        public static int pairButton = 0x7f08015a;
        public static int statusText = 0x7f0801b3;
        public static int progressText = 0x7f08016c;
        public static int progressBar = 0x7f08016b;
        public static int forgetButton = 0x7f0800c7;
        public static int installButton = 0x7f0800e4;
        public static int updateBanner = 0x7f0801ef;
        public static int updateBannerTitle = 0x7f0801f0;
        public static int toggleLogsButton = 0x7f0801dc;
        public static int logsText = 0x7f0800f6;
        public static int logsStatusText = 0x7f0800f5;
        public static int pairSection = 0x7f08015b;
        public static int connectedSection = 0x7f08007c;
        public static int checkUpdateButton = 0x7f08006f;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int status_not_paired = 0x7f0f00b2;
        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;
        private xml() {}
    }
}
