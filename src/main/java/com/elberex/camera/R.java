package com.elberex.camera;

public final class R {
    private R() {
    }

    public static final class color {
        public static int status_card_background = 2131034874;
        public static int status_card_border = 2131034875;
        public static int status_card_label = 2131034876;
        public static int status_card_value = 2131034877;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_card = 2131165305;
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
        public static int ic_launcher_iris = 2131165331;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnAgent = 2131230808;
        public static int btnCameraName = 2131230809;
        public static int btnHosted = 2131230810;
        public static int btnPair = 2131230811;
        public static int btnStart = 2131230812;
        public static int btnStop = 2131230813;
        public static int ivPreview = 2131230930;
        public static int tvConfig = 2131231164;
        public static int tvFps = 2131231165;
        public static int tvHosted = 2131231166;
        public static int tvPairing = 2131231167;
        public static int tvStatus = 2131231168;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int btn_start = 2131689508;
        public static int btn_stop = 2131689509;
        public static int camera_name = 2131689517;
        public static int camera_name_example = 2131689518;
        public static int camera_name_required = 2131689519;
        public static int camera_name_value = 2131689520;
        public static int config_missing_hint = 2131689525;
        public static int config_missing_toast = 2131689526;
        public static int config_summary = 2131689527;
        public static int fps_value = 2131689533;
        public static int hosted_account = 2131689535;
        public static int hosted_agent = 2131689536;
        public static int hosted_agent_expiry = 2131689537;
        public static int hosted_agent_guide = 2131689538;
        public static int hosted_agent_qr = 2131689539;
        public static int hosted_bad_credentials = 2131689540;
        public static int hosted_copy_message = 2131689541;
        public static int hosted_email = 2131689542;
        public static int hosted_email_invalid = 2131689543;
        public static int hosted_email_registered = 2131689544;
        public static int hosted_invite_code = 2131689545;
        public static int hosted_invite_invalid = 2131689546;
        public static int hosted_login = 2131689547;
        public static int hosted_message_copied = 2131689548;
        public static int hosted_not_configured = 2131689549;
        public static int hosted_pairing_message = 2131689550;
        public static int hosted_password = 2131689551;
        public static int hosted_password_invalid = 2131689552;
        public static int hosted_permission_needed = 2131689553;
        public static int hosted_progress = 2131689554;
        public static int hosted_regenerate = 2131689555;
        public static int hosted_request_failed = 2131689556;
        public static int hosted_session_expired = 2131689557;
        public static int hosted_setup_hint = 2131689558;
        public static int hosted_signout = 2131689559;
        public static int hosted_signup = 2131689560;
        public static int label_config = 2131689563;
        public static int label_fps = 2131689564;
        public static int label_preview = 2131689565;
        public static int label_status = 2131689566;
        public static int notification_channel_name = 2131689667;
        public static int notification_text = 2131689668;
        public static int notification_title = 2131689669;
        public static int pair_camera = 2131689670;
        public static int pair_confirm = 2131689671;
        public static int pair_continue = 2131689672;
        public static int pair_device = 2131689673;
        public static int pair_link_hint = 2131689674;
        public static int pair_paste = 2131689675;
        public static int pair_scan = 2131689676;
        public static int pairing_failed = 2131689677;
        public static int pairing_invalid = 2131689678;
        public static int pairing_link_unavailable = 2131689679;
        public static int pairing_progress = 2131689680;
        public static int pairing_saved = 2131689681;
        public static int save_camera_name = 2131689687;
        public static int scan_camera_failed = 2131689688;
        public static int status_camera_failed = 2131689696;
        public static int status_camera_permission = 2131689697;
        public static int status_camera_stopping = 2131689698;
        public static int status_config_missing = 2131689699;
        public static int status_connected = 2131689700;
        public static int status_connecting = 2131689701;
        public static int status_disconnected = 2131689702;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ElberexCamera = 2131755559;

        private style() {
        }
    }
}
