package my.zaldatec.pos;

/**
 * Références minimales vers les ressources APK.
 */
public final class R {
    public static final class string {
        public static final int app_name = 0x7f020000;
    }

    public static final class drawable {
        public static final int zaldatec_icon = 0x7f010000;
    }

    public static final class xml {
        public static final int backup_rules = 0x7f030000;
        public static final int data_extraction_rules = 0x7f030001;
        public static final int network_security_config = 0x7f030002;
    }
}
