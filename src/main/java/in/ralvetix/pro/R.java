package in.ralvetix.pro;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int dialog_bg = 0x7f010000;
        public static int ic_add = 0x7f010001;
        public static int ic_backup = 0x7f010002;
        public static int ic_backup_download = 0x7f010003;
        public static int ic_backup_upload = 0x7f010004;
        public static int ic_billing = 0x7f010005;
        public static int ic_bills = 0x7f010006;
        public static int ic_check = 0x7f010007;
        public static int ic_chevron = 0x7f010008;
        public static int ic_contacts = 0x7f010009;
        public static int ic_credit = 0x7f01000a;
        public static int ic_delete = 0x7f01000b;
        public static int ic_edit = 0x7f01000c;
        public static int ic_license = 0x7f01000d;
        public static int ic_reports = 0x7f01000e;
        public static int ic_search = 0x7f01000f;
        public static int ic_shop = 0x7f010010;
        public static int smart_billing_logo = 0x7f010011;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppDialog = 0x7f030000;
        public static int AppTheme = 0x7f030001;

        private style() {
        }
    }
}
