package us.evvanix.grokbot;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_google_logo = 0x7f06001b;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f0b0003;
    }
}
