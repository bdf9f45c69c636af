package de.tallaren.booxdrop;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_book = 0x7f040000;
    }

    public static final class raw {
        private raw() {}
        public static int mac = 0x7f080000;
        public static int server = 0x7f080001;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }
}
