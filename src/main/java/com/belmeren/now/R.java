package com.belmeren.now;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int stream_create_errors = 0x7f030000;
        public static int stream_quit_reasons = 0x7f030001;
    }

    public static final class attr {
        private attr() {}

        public static int drawableBase = 0x7f040178;
        public static int drawableHandle = 0x7f04017b;
        public static int drawableIdle = 0x7f04017c;
        public static int drawablePressed = 0x7f04017e;
        public static int handleRadius = 0x7f04020d;
        public static int radius = 0x7f04039c;
    }

    public static final class color {
        private color() {}

        public static int accent = 0x7f060019;
        public static int amn_recovery_canvas = 0x7f06001c;
        public static int amn_recovery_edge = 0x7f06001d;
        public static int amn_recovery_icon = 0x7f06001e;
        public static int amn_recovery_ink = 0x7f06001f;
        public static int amn_recovery_muted = 0x7f060020;
        public static int amn_recovery_surface = 0x7f060021;
        public static int amn_stream_accent = 0x7f060022;
        public static int amn_stream_accent_text = 0x7f060023;
        public static int amn_stream_border = 0x7f060024;
        public static int amn_stream_ink = 0x7f060025;
        public static int amn_stream_muted = 0x7f060026;
        public static int amn_stream_selected = 0x7f060027;
        public static int amn_stream_surface = 0x7f060028;
        public static int amn_stream_surface_top = 0x7f060029;
        public static int amn_stream_text = 0x7f06002a;
        public static int control_pressed = 0x7f060048;
        public static int control_primary = 0x7f060049;
        public static int floating_action_button_speed_dial_background = 0x7f060076;
        public static int floating_action_button_speed_dial_tint = 0x7f060077;
        public static int ic_launcher_background = 0x7f06007c;
        public static int item_delete_background = 0x7f06007d;
        public static int mage_text_input_box_stroke = 0x7f0601cd;
        public static int portal_background = 0x7f060289;
        public static int portal_blue = 0x7f06028a;
        public static int portal_blue_light = 0x7f06028b;
        public static int portal_border = 0x7f06028c;
        public static int portal_error = 0x7f06028d;
        public static int portal_muted = 0x7f06028e;
        public static int portal_surface = 0x7f06028f;
        public static int portal_surface_high = 0x7f060290;
        public static int portal_text = 0x7f060291;
        public static int primary = 0x7f060293;
        public static int primary_dark = 0x7f060294;
        public static int rent_launch_green = 0x7f06029d;
        public static int rent_launcher_lime = 0x7f06029e;
        public static int stream_background = 0x7f0602a5;
        public static int stream_material_button_icon_tint = 0x7f0602a6;
        public static int stream_overlay_background = 0x7f0602a7;
        public static int stream_text = 0x7f0602a8;
        public static int toolbar_background_translucent = 0x7f0602af;
    }

    public static final class dimen {
        private dimen() {}

        public static int amn_stream_dialog_margin = 0x7f070051;
        public static int amn_stream_dialog_width = 0x7f070052;
        public static int control_analog_stick_handle_radius = 0x7f07005f;
        public static int control_analog_stick_radius = 0x7f070060;
        public static int control_face_button_padding_to_center = 0x7f070061;
        public static int control_face_button_padding_to_full = 0x7f070062;
        public static int control_face_button_padding_to_outside = 0x7f070063;
        public static int control_face_button_size_full = 0x7f070064;
        public static int control_face_button_size_half = 0x7f070065;
        public static int floating_action_button_speed_dial_anim_offset = 0x7f07009c;
    }

    public static final class drawable {
        private drawable() {}

        public static int amn_recovery_card = 0x7f08007f;
        public static int amn_recovery_offline = 0x7f080080;
        public static int amn_recovery_retry = 0x7f080081;
        public static int amn_recovery_server = 0x7f080082;
        public static int amn_stream_badge = 0x7f080083;
        public static int amn_stream_choice = 0x7f080084;
        public static int amn_stream_network = 0x7f080085;
        public static int amn_stream_panel = 0x7f080086;
        public static int amn_stream_pin = 0x7f080087;
        public static int amn_stream_primary = 0x7f080088;
        public static int amn_stream_secondary = 0x7f080089;
        public static int amn_stream_time = 0x7f08008a;
        public static int amn_support_notification = 0x7f08008b;
        public static int avd_add_to_close = 0x7f08008c;
        public static int avd_close_to_add = 0x7f08008d;
        public static int control_analog_stick_base = 0x7f0800ab;
        public static int control_analog_stick_handle = 0x7f0800ac;
        public static int control_button_box = 0x7f0800ad;
        public static int control_button_box_pressed = 0x7f0800ae;
        public static int control_button_cross = 0x7f0800af;
        public static int control_button_cross_pressed = 0x7f0800b0;
        public static int control_button_home = 0x7f0800b1;
        public static int control_button_home_pressed = 0x7f0800b2;
        public static int control_button_l1 = 0x7f0800b3;
        public static int control_button_l1_pressed = 0x7f0800b4;
        public static int control_button_l2 = 0x7f0800b5;
        public static int control_button_l2_pressed = 0x7f0800b6;
        public static int control_button_l3 = 0x7f0800b7;
        public static int control_button_l3_pressed = 0x7f0800b8;
        public static int control_button_moon = 0x7f0800b9;
        public static int control_button_moon_pressed = 0x7f0800ba;
        public static int control_button_options = 0x7f0800bb;
        public static int control_button_options_pressed = 0x7f0800bc;
        public static int control_button_pyramid = 0x7f0800bd;
        public static int control_button_pyramid_pressed = 0x7f0800be;
        public static int control_button_r1 = 0x7f0800bf;
        public static int control_button_r1_pressed = 0x7f0800c0;
        public static int control_button_r2 = 0x7f0800c1;
        public static int control_button_r2_pressed = 0x7f0800c2;
        public static int control_button_r3 = 0x7f0800c3;
        public static int control_button_r3_pressed = 0x7f0800c4;
        public static int control_button_share = 0x7f0800c5;
        public static int control_button_share_pressed = 0x7f0800c6;
        public static int control_dpad_idle = 0x7f0800c7;
        public static int control_dpad_left = 0x7f0800c8;
        public static int control_dpad_left_up = 0x7f0800c9;
        public static int control_touchpad = 0x7f0800ca;
        public static int control_touchpad_pressed = 0x7f0800cb;
        public static int ic_add = 0x7f0800d3;
        public static int ic_add_close = 0x7f0800d4;
        public static int ic_add_manual = 0x7f0800d5;
        public static int ic_bitrate = 0x7f0800d8;
        public static int ic_button_haptic = 0x7f0800d9;
        public static int ic_close = 0x7f0800dc;
        public static int ic_codec = 0x7f0800dd;
        public static int ic_console = 0x7f0800de;
        public static int ic_console_ps5 = 0x7f0800df;
        public static int ic_console_ps5_ready = 0x7f0800e0;
        public static int ic_console_ps5_standby = 0x7f0800e1;
        public static int ic_console_ready = 0x7f0800e2;
        public static int ic_console_simple = 0x7f0800e3;
        public static int ic_console_standby = 0x7f0800e4;
        public static int ic_delete_row = 0x7f0800e5;
        public static int ic_discover_off = 0x7f0800e6;
        public static int ic_discover_on = 0x7f0800e7;
        public static int ic_discovered_on_secondary = 0x7f0800e8;
        public static int ic_display_normal = 0x7f0800e9;
        public static int ic_display_stretch = 0x7f0800ea;
        public static int ic_display_zoom = 0x7f0800eb;
        public static int ic_export = 0x7f0800ec;
        public static int ic_fps = 0x7f0800ed;
        public static int ic_gamepad = 0x7f0800ee;
        public static int ic_host = 0x7f0800ef;
        public static int ic_import = 0x7f0800f0;
        public static int ic_launcher_foreground = 0x7f0800f2;
        public static int ic_log = 0x7f0800f3;
        public static int ic_motion = 0x7f0800f7;
        public static int ic_overflow = 0x7f0800fc;
        public static int ic_pin = 0x7f0800fd;
        public static int ic_psn_id = 0x7f0800fe;
        public static int ic_regist_console = 0x7f0800ff;
        public static int ic_register = 0x7f080100;
        public static int ic_resolution = 0x7f080101;
        public static int ic_rumble = 0x7f080102;
        public static int ic_settings = 0x7f080104;
        public static int ic_share = 0x7f080105;
        public static int ic_triangle = 0x7f080106;
        public static int portal_background = 0x7f08014e;
        public static int portal_console_hero = 0x7f08014f;
        public static int portal_error_background = 0x7f080150;
        public static int portal_ic_back = 0x7f080151;
        public static int portal_ic_play = 0x7f080152;
        public static int portal_ic_power = 0x7f080153;
        public static int portal_ic_settings = 0x7f080154;
        public static int portal_input_background = 0x7f080155;
        public static int portal_launcher_foreground = 0x7f080156;
        public static int portal_login_hero = 0x7f080157;
        public static int rent_launch = 0x7f080159;
        public static int rent_launch_mark = 0x7f08015a;
        public static int rent_launch_window = 0x7f08015b;
        public static int rental_clock_chip = 0x7f08015c;
        public static int selector_add_fab = 0x7f08015d;
    }

    public static final class font {
        private font() {}

        public static int amn_stream_regular = 0x7f090000;
        public static int portal_bold = 0x7f090001;
        public static int portal_font = 0x7f090002;
        public static int portal_regular = 0x7f090003;
    }

    public static final class id {
        private id() {}

        public static int action_delete = 0x7f0a003c;
        public static int action_discover = 0x7f0a003d;
        public static int action_edit = 0x7f0a003f;
        public static int action_settings = 0x7f0a0046;
        public static int action_wakeup = 0x7f0a0048;
        public static int add = 0x7f0a004b;
        public static int addManualButton = 0x7f0a004c;
        public static int addManualLabelButton = 0x7f0a004d;
        public static int amnAdminPs = 0x7f0a0055;
        public static int amnLaunchHint = 0x7f0a0056;
        public static int amnLaunchRecoveryStub = 0x7f0a0057;
        public static int amnRecoveryBrand = 0x7f0a0058;
        public static int amnRentalControls = 0x7f0a0059;
        public static int amnStreamBalance = 0x7f0a005a;
        public static int amnStreamBody = 0x7f0a005b;
        public static int amnStreamEndAfter = 0x7f0a005c;
        public static int amnStreamEndBefore = 0x7f0a005d;
        public static int amnStreamHours = 0x7f0a005e;
        public static int amnStreamIcon = 0x7f0a005f;
        public static int amnStreamMessage = 0x7f0a0060;
        public static int amnStreamPrimary = 0x7f0a0061;
        public static int amnStreamSecondary = 0x7f0a0062;
        public static int amnStreamTitle = 0x7f0a0063;
        public static int appBarLayout = 0x7f0a0069;
        public static int aspectRatioLayout = 0x7f0a006c;
        public static int backButton = 0x7f0a0072;
        public static int bottomInfoTextView = 0x7f0a007a;
        public static int boxButtonView = 0x7f0a007f;
        public static int broadcastCheckBox = 0x7f0a0080;
        public static int centerGuideline = 0x7f0a0088;
        public static int close = 0x7f0a0097;
        public static int codeSection = 0x7f0a0099;
        public static int consoleHero = 0x7f0a009d;
        public static int consoleList = 0x7f0a009e;
        public static int consoleTitle = 0x7f0a009f;
        public static int controlsFragment = 0x7f0a00a6;
        public static int crossButtonView = 0x7f0a00ab;
        public static int discoveredIndicatorLayout = 0x7f0a00c4;
        public static int displayModeToggle = 0x7f0a00c6;
        public static int display_mode_normal_button = 0x7f0a00c7;
        public static int display_mode_stretch_button = 0x7f0a00c8;
        public static int display_mode_zoom_button = 0x7f0a00c9;
        public static int dpadView = 0x7f0a00ca;
        public static int editPhoneButton = 0x7f0a00d8;
        public static int emptyInfoGroup = 0x7f0a00dc;
        public static int emptyInfoImageView = 0x7f0a00dd;
        public static int emptyInfoLayout = 0x7f0a00de;
        public static int emptyInfoTextView = 0x7f0a00df;
        public static int extendRental = 0x7f0a00e7;
        public static int faceButtonsLayout = 0x7f0a00e8;
        public static int floatingActionButton = 0x7f0a00f6;
        public static int floatingActionButtonDial = 0x7f0a00f7;
        public static int floatingActionButtonDialBackground = 0x7f0a00f8;
        public static int homeMessage = 0x7f0a0109;
        public static int homeProgress = 0x7f0a010a;
        public static int homeSection = 0x7f0a010b;
        public static int hostEditText = 0x7f0a010e;
        public static int hostTextInputLayout = 0x7f0a010f;
        public static int hostTextView = 0x7f0a0110;
        public static int hostsRecyclerView = 0x7f0a0111;
        public static int iconImageView = 0x7f0a0113;
        public static int idTextView = 0x7f0a0117;
        public static int infoTextView = 0x7f0a0120;
        public static int l1ButtonView = 0x7f0a0127;
        public static int l2ButtonView = 0x7f0a0128;
        public static int l3ButtonView = 0x7f0a0129;
        public static int leftAnalogStickView = 0x7f0a012d;
        public static int loadingProgress = 0x7f0a0136;
        public static int loadingSection = 0x7f0a0137;
        public static int loadingText = 0x7f0a0138;
        public static int logTextView = 0x7f0a013a;
        public static int loginButton = 0x7f0a013b;
        public static int loginError = 0x7f0a013c;
        public static int loginHero = 0x7f0a013d;
        public static int loginProgress = 0x7f0a013e;
        public static int loginScroll = 0x7f0a013f;
        public static int logsRecyclerView = 0x7f0a0140;
        public static int mainStreamLayout = 0x7f0a0143;
        public static int menuButton = 0x7f0a015d;
        public static int moonButtonView = 0x7f0a0167;
        public static int nameTextView = 0x7f0a0181;
        public static int onScreenControlsSwitch = 0x7f0a0197;
        public static int optionsButtonView = 0x7f0a0198;
        public static int otpInput = 0x7f0a0199;
        public static int overlay = 0x7f0a019c;
        public static int phoneInput = 0x7f0a01a9;
        public static int pinEditText = 0x7f0a01ab;
        public static int pinHelpAfterTextView = 0x7f0a01ac;
        public static int pinHelpBeforeTextView = 0x7f0a01ad;
        public static int pinHelpNavigationTextView = 0x7f0a01ae;
        public static int pinTextInputLayout = 0x7f0a01af;
        public static int playLaunchMessage = 0x7f0a01b0;
        public static int playLaunchRecovery = 0x7f0a01b1;
        public static int playLaunchRetry = 0x7f0a01b2;
        public static int portalRoot = 0x7f0a01b3;
        public static int progressBar = 0x7f0a01ba;
        public static int ps4VersionGE7RadioButton = 0x7f0a01bd;
        public static int ps4VersionGE8RadioButton = 0x7f0a01be;
        public static int ps4VersionLT7RadioButton = 0x7f0a01bf;
        public static int ps4VersionRadioGroup = 0x7f0a01c0;
        public static int ps5RadioButton = 0x7f0a01c1;
        public static int psnAccountIdHelpGroup = 0x7f0a01c2;
        public static int psnAccountIdHelpTextView = 0x7f0a01c3;
        public static int psnAccountIdHelpURLTextView = 0x7f0a01c4;
        public static int psnIdEditText = 0x7f0a01c5;
        public static int psnIdTextInputLayout = 0x7f0a01c6;
        public static int pyramidButtonView = 0x7f0a01c7;
        public static int r1ButtonView = 0x7f0a01c8;
        public static int r2ButtonView = 0x7f0a01c9;
        public static int r3ButtonView = 0x7f0a01ca;
        public static int registButton = 0x7f0a01cf;
        public static int registerButton = 0x7f0a01d0;
        public static int registerLabelButton = 0x7f0a01d1;
        public static int registeredHostTextInputLayout = 0x7f0a01d2;
        public static int registeredHostTextView = 0x7f0a01d3;
        public static int releaseStatus = 0x7f0a01d4;
        public static int rentalTime = 0x7f0a01d5;
        public static int resendButton = 0x7f0a01d6;
        public static int resendCountdown = 0x7f0a01d7;
        public static int retryButton = 0x7f0a01d8;
        public static int rightAnalogStickView = 0x7f0a01db;
        public static int rootLayout = 0x7f0a01df;
        public static int saveButton = 0x7f0a01e3;
        public static int settingIcon = 0x7f0a020b;
        public static int settingTitle = 0x7f0a020c;
        public static int settingValue = 0x7f0a020d;
        public static int settingsButton = 0x7f0a020e;
        public static int settingsFragment = 0x7f0a020f;
        public static int settingsRoot = 0x7f0a0210;
        public static int settingsRows = 0x7f0a0211;
        public static int shareButton = 0x7f0a0212;
        public static int shareButtonView = 0x7f0a0213;
        public static int shareLogButton = 0x7f0a0214;
        public static int startButton = 0x7f0a0232;
        public static int stateIndicatorImageView = 0x7f0a0236;
        public static int summaryTextView = 0x7f0a023d;
        public static int surfaceView = 0x7f0a023f;
        public static int titleTextView = 0x7f0a0262;
        public static int toolbar = 0x7f0a0265;
        public static int touchpadOnlyFragment = 0x7f0a0269;
        public static int touchpadOnlySwitch = 0x7f0a026a;
        public static int touchpadView = 0x7f0a026b;
        public static int wakeButton = 0x7f0a0282;
    }

    public static final class layout {
        private layout() {}

        public static int activity_edit_manual = 0x7f0d001c;
        public static int activity_main = 0x7f0d001d;
        public static int activity_regist = 0x7f0d001e;
        public static int activity_regist_execute = 0x7f0d001f;
        public static int activity_settings = 0x7f0d0020;
        public static int activity_stream = 0x7f0d0021;
        public static int amn_launch_recovery = 0x7f0d0022;
        public static int amn_stream_dialog = 0x7f0d0023;
        public static int amn_stream_extension = 0x7f0d0024;
        public static int amn_stream_hour = 0x7f0d0025;
        public static int dialog_login_pin = 0x7f0d0036;
        public static int dropdown_menu_popup_item = 0x7f0d0037;
        public static int fragment_controls = 0x7f0d0039;
        public static int fragment_settings_logs = 0x7f0d003a;
        public static int fragment_settings_registered_hosts = 0x7f0d003b;
        public static int fragment_touchpad_only = 0x7f0d003c;
        public static int item_display_host = 0x7f0d003e;
        public static int item_log_file = 0x7f0d003f;
        public static int item_registered_host = 0x7f0d0040;
        public static int play_launch_cover = 0x7f0d007a;
        public static int portal_activity = 0x7f0d007b;
        public static int portal_console_card = 0x7f0d007c;
        public static int portal_setting_row = 0x7f0d007d;
        public static int portal_stream_settings = 0x7f0d007e;
    }

    public static final class menu {
        private menu() {}

        public static int display_host = 0x7f0f0000;
        public static int main = 0x7f0f0001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f100000;
        public static int ic_launcher_round = 0x7f100001;
        public static int portal_launcher = 0x7f100002;
    }

    public static final class plurals {
        private plurals() {}

        public static int amn_stream_hours_plural = 0x7f110000;
        public static int rental_extension_added_plural = 0x7f110002;
    }

    public static final class string {
        private string() {}

        public static int action_add_manual = 0x7f13001b;
        public static int action_add_manual_save = 0x7f13001c;
        public static int action_connect_cancel_connect = 0x7f13001d;
        public static int action_connect_immediately = 0x7f13001e;
        public static int action_delete = 0x7f13001f;
        public static int action_discover = 0x7f130020;
        public static int action_edit = 0x7f130021;
        public static int action_export_settings = 0x7f130022;
        public static int action_import_cancel = 0x7f130023;
        public static int action_import_failed_ack = 0x7f130024;
        public static int action_import_import = 0x7f130025;
        public static int action_keep = 0x7f130026;
        public static int action_login_pin_connect = 0x7f130027;
        public static int action_quit_session = 0x7f130028;
        public static int action_reconnect = 0x7f130029;
        public static int action_regist = 0x7f13002a;
        public static int action_regist_discard = 0x7f13002b;
        public static int action_regist_overwrite = 0x7f13002c;
        public static int action_register = 0x7f13002d;
        public static int action_settings = 0x7f13002e;
        public static int action_share_log = 0x7f13002f;
        public static int action_wakeup = 0x7f130030;
        public static int add_manual_regist_on_connect = 0x7f130031;
        public static int alert_message_delete_manual_host = 0x7f130032;
        public static int alert_message_delete_registered_host = 0x7f130033;
        public static int alert_message_import = 0x7f130034;
        public static int alert_message_import_failed = 0x7f130035;
        public static int alert_message_login_pin_request = 0x7f130036;
        public static int alert_message_login_pin_request_incorrect = 0x7f130037;
        public static int alert_message_standby_wakeup = 0x7f130038;
        public static int alert_message_stream_udp_failed = 0x7f130039;
        public static int alert_regist_duplicate = 0x7f13003a;
        public static int alert_title_import = 0x7f13003b;
        public static int amn_admin_ps = 0x7f13003c;
        public static int amn_extension_unsure = 0x7f13003d;
        public static int amn_launch_connection_help = 0x7f13003e;
        public static int amn_launch_offline = 0x7f13003f;
        public static int amn_launch_offline_help = 0x7f130040;
        public static int amn_launch_page_help = 0x7f130041;
        public static int amn_recovery_brand = 0x7f130042;
        public static int amn_rental_reminder_channel = 0x7f130043;
        public static int amn_rental_reminder_text = 0x7f130044;
        public static int amn_rental_reminder_title = 0x7f130045;
        public static int amn_stream_add_hours = 0x7f130046;
        public static int amn_stream_balance = 0x7f130047;
        public static int amn_stream_cancel = 0x7f130048;
        public static int amn_stream_checking_extension = 0x7f130049;
        public static int amn_stream_end_after = 0x7f13004a;
        public static int amn_stream_end_before = 0x7f13004b;
        public static int amn_stream_error_title = 0x7f13004c;
        public static int amn_stream_extend_action = 0x7f13004d;
        public static int amn_stream_extension_error = 0x7f13004e;
        public static int amn_stream_extension_question = 0x7f13004f;
        public static int amn_stream_extension_result = 0x7f130050;
        public static int amn_stream_hour_range = 0x7f130051;
        public static int amn_stream_hours = 0x7f130052;
        public static int amn_stream_hours_minutes = 0x7f130053;
        public static int amn_stream_less_than_minute = 0x7f130054;
        public static int amn_stream_minutes = 0x7f130055;
        public static int amn_stream_ok = 0x7f130056;
        public static int amn_stream_pin_title = 0x7f130057;
        public static int amn_stream_start_title = 0x7f130058;
        public static int amn_stream_touch_controls = 0x7f130059;
        public static int amn_stream_touchpad_only = 0x7f13005a;
        public static int amn_support_channel_id = 0x7f13005b;
        public static int amn_support_channel_name = 0x7f13005c;
        public static int amn_support_notification_body = 0x7f13005d;
        public static int amn_support_notification_title = 0x7f13005e;
        public static int amn_support_open_attachment = 0x7f13005f;
        public static int app_name = 0x7f130061;
        public static int display_host_app_title_id = 0x7f130080;
        public static int display_host_host = 0x7f130081;
        public static int display_host_id_registered = 0x7f130082;
        public static int display_host_id_unregistered = 0x7f130083;
        public static int display_hosts_empty_discovery_off_info = 0x7f130084;
        public static int display_hosts_empty_discovery_on_info = 0x7f130085;
        public static int entered_host_invalid = 0x7f130086;
        public static int gcm_defaultSenderId = 0x7f13008e;
        public static int google_api_key = 0x7f13008f;
        public static int google_app_id = 0x7f130090;
        public static int hint_add_manual_regist_host = 0x7f130092;
        public static int hint_regist_host = 0x7f130093;
        public static int hint_regist_pin = 0x7f130094;
        public static int hint_regist_psn_account_id = 0x7f130095;
        public static int hint_regist_psn_online_id = 0x7f130096;
        public static int play_launch_connection_error = 0x7f1300fe;
        public static int play_launch_page_error = 0x7f1300ff;
        public static int play_launch_retry = 0x7f130100;
        public static int portal_back = 0x7f130101;
        public static int portal_bitrate = 0x7f130102;
        public static int portal_bitrate_auto = 0x7f130103;
        public static int portal_bitrate_error = 0x7f130104;
        public static int portal_bitrate_hint = 0x7f130105;
        public static int portal_bitrate_value = 0x7f130106;
        public static int portal_cancel = 0x7f130107;
        public static int portal_code_digit = 0x7f130108;
        public static int portal_code_expired = 0x7f130109;
        public static int portal_code_invalid = 0x7f13010a;
        public static int portal_code_sent = 0x7f13010b;
        public static int portal_code_title = 0x7f13010c;
        public static int portal_codec = 0x7f13010d;
        public static int portal_codec_h264 = 0x7f13010e;
        public static int portal_codec_h265 = 0x7f13010f;
        public static int portal_connecting = 0x7f130110;
        public static int portal_console_art = 0x7f130111;
        public static int portal_edit_phone = 0x7f130112;
        public static int portal_empty = 0x7f130113;
        public static int portal_fps = 0x7f130114;
        public static int portal_fps_value = 0x7f130115;
        public static int portal_generic_error = 0x7f130116;
        public static int portal_home_subtitle = 0x7f130117;
        public static int portal_home_title = 0x7f130118;
        public static int portal_invite_only = 0x7f130119;
        public static int portal_loading = 0x7f13011a;
        public static int portal_login_subtitle = 0x7f13011b;
        public static int portal_login_title = 0x7f13011c;
        public static int portal_phone = 0x7f13011d;
        public static int portal_phone_hint = 0x7f13011e;
        public static int portal_phone_invalid = 0x7f13011f;
        public static int portal_ready = 0x7f130120;
        public static int portal_resend = 0x7f130121;
        public static int portal_resolution = 0x7f130122;
        public static int portal_save = 0x7f130123;
        public static int portal_send_code = 0x7f130124;
        public static int portal_sending = 0x7f130125;
        public static int portal_settings = 0x7f130126;
        public static int portal_start = 0x7f130127;
        public static int portal_stream_saved = 0x7f130128;
        public static int portal_stream_section = 0x7f130129;
        public static int portal_stream_subtitle = 0x7f13012a;
        public static int portal_test_version = 0x7f13012b;
        public static int portal_try_again = 0x7f13012c;
        public static int portal_verify = 0x7f13012d;
        public static int portal_verifying = 0x7f13012e;
        public static int portal_wake = 0x7f13012f;
        public static int portal_wake_sent = 0x7f130130;
        public static int preferences_bitrate_auto = 0x7f130132;
        public static int preferences_bitrate_key = 0x7f130133;
        public static int preferences_bitrate_title = 0x7f130134;
        public static int preferences_button_haptic_enabled_key = 0x7f130135;
        public static int preferences_button_haptic_enabled_summary = 0x7f130136;
        public static int preferences_button_haptic_enabled_title = 0x7f130137;
        public static int preferences_category_title_export = 0x7f130138;
        public static int preferences_category_title_general = 0x7f130139;
        public static int preferences_category_title_stream = 0x7f13013a;
        public static int preferences_codec_key = 0x7f13013b;
        public static int preferences_codec_title = 0x7f13013c;
        public static int preferences_codec_title_h264 = 0x7f13013d;
        public static int preferences_codec_title_h265 = 0x7f13013e;
        public static int preferences_discovery_enabled_key = 0x7f13013f;
        public static int preferences_export_settings_key = 0x7f130140;
        public static int preferences_export_settings_summary = 0x7f130141;
        public static int preferences_export_settings_title = 0x7f130142;
        public static int preferences_fps_key = 0x7f130143;
        public static int preferences_fps_title = 0x7f130144;
        public static int preferences_fps_title_30 = 0x7f130145;
        public static int preferences_fps_title_60 = 0x7f130146;
        public static int preferences_import_settings_key = 0x7f130147;
        public static int preferences_import_settings_summary = 0x7f130148;
        public static int preferences_import_settings_title = 0x7f130149;
        public static int preferences_log_verbose_key = 0x7f13014a;
        public static int preferences_log_verbose_summary = 0x7f13014b;
        public static int preferences_log_verbose_title = 0x7f13014c;
        public static int preferences_logs_summary = 0x7f13014d;
        public static int preferences_logs_title = 0x7f13014e;
        public static int preferences_motion_enabled_key = 0x7f13014f;
        public static int preferences_motion_enabled_summary = 0x7f130150;
        public static int preferences_motion_enabled_title = 0x7f130151;
        public static int preferences_on_screen_controls_enabled_key = 0x7f130152;
        public static int preferences_registered_hosts_summary = 0x7f130153;
        public static int preferences_registered_hosts_title = 0x7f130154;
        public static int preferences_resolution_key = 0x7f130155;
        public static int preferences_resolution_title = 0x7f130156;
        public static int preferences_resolution_title_1080p = 0x7f130157;
        public static int preferences_resolution_title_360p = 0x7f130158;
        public static int preferences_resolution_title_540p = 0x7f130159;
        public static int preferences_resolution_title_720p = 0x7f13015a;
        public static int preferences_rumble_enabled_key = 0x7f13015b;
        public static int preferences_rumble_enabled_summary = 0x7f13015c;
        public static int preferences_rumble_enabled_title = 0x7f13015d;
        public static int preferences_swap_cross_moon_key = 0x7f13015e;
        public static int preferences_swap_cross_moon_summary = 0x7f13015f;
        public static int preferences_swap_cross_moon_title = 0x7f130160;
        public static int preferences_touchpad_only_enabled_key = 0x7f130161;
        public static int project_id = 0x7f130162;
        public static int regist_broadcast = 0x7f130163;
        public static int regist_info_failed = 0x7f130164;
        public static int regist_info_success = 0x7f130165;
        public static int regist_option_ps4_ge_7 = 0x7f130166;
        public static int regist_option_ps4_ge_8 = 0x7f130167;
        public static int regist_option_ps4_lt_7 = 0x7f130168;
        public static int regist_option_ps5 = 0x7f130169;
        public static int regist_pin_instructions_after = 0x7f13016a;
        public static int regist_pin_instructions_ps4_before = 0x7f13016b;
        public static int regist_pin_instructions_ps4_navigation = 0x7f13016c;
        public static int regist_pin_instructions_ps5_before = 0x7f13016d;
        public static int regist_pin_instructions_ps5_navigation = 0x7f13016e;
        public static int regist_pin_invalid = 0x7f13016f;
        public static int regist_psn_account_id_help = 0x7f130170;
        public static int regist_psn_account_id_help_url = 0x7f130171;
        public static int regist_psn_account_id_invalid = 0x7f130172;
        public static int regist_psn_online_id_invalid = 0x7f130173;
        public static int registered_hosts_empty_info = 0x7f130174;
        public static int rental_extension_added = 0x7f130175;
        public static int rental_extension_confirm = 0x7f130176;
        public static int rental_extension_empty = 0x7f130177;
        public static int rental_extension_hours = 0x7f130178;
        public static int rental_extension_message = 0x7f130179;
        public static int rental_extension_title = 0x7f13017a;
        public static int rental_extension_unsure = 0x7f13017b;
        public static int rental_remaining = 0x7f13017c;
        public static int session_logs_empty_info = 0x7f130181;
        public static int stream_closing = 0x7f130185;
        public static int stream_connecting = 0x7f130186;
        public static int stream_error_prepare_unknown = 0x7f130187;
        public static int stream_error_shutdown = 0x7f130188;
        public static int stream_error_timeout = 0x7f130189;
        public static int stream_error_udp = 0x7f13018a;
        public static int stream_error_unknown = 0x7f13018b;
        public static int stream_error_version = 0x7f13018c;
        public static int stream_retries_exhausted = 0x7f13018d;
        public static int stream_retry_busy = 0x7f13018e;
        public static int stream_retry_connection = 0x7f13018f;
        public static int stream_retry_previous_session = 0x7f130190;
        public static int stream_waiting_to_reopen = 0x7f130191;
        public static int title_edit_manual = 0x7f130193;
        public static int title_main = 0x7f130194;
        public static int title_regist = 0x7f130195;
        public static int title_settings = 0x7f130196;
    }

    public static final class style {
        private style() {}

        public static int AmnStreamAction = 0x7f140002;
        public static int AmnStreamText = 0x7f140003;
        public static int AppTheme = 0x7f14000b;
        public static int AppTheme_AlertDialog = 0x7f14000c;
        public static int AppTheme_AlertDialog_Button = 0x7f14000d;
        public static int AppTheme_AlertDialog_NonMaterial = 0x7f14000e;
        public static int AppTheme_FloatingActionButtonSpeedDial = 0x7f14000f;
        public static int AppTheme_Toolbar = 0x7f140010;
        public static int AppTheme_Toolbar_Floating = 0x7f140011;
        public static int MageTheme = 0x7f140126;
        public static int MageTheme_Button = 0x7f140127;
        public static int MageTheme_TextAppearanceButton = 0x7f140128;
        public static int MageTheme_TextAppearanceHeadline1 = 0x7f140129;
        public static int MageTheme_TextInputStyle = 0x7f14012a;
        public static int MageTheme_TextInputStyle_ExposedDropdownMenu = 0x7f14012b;
        public static int MageTheme_Translucent = 0x7f14012c;
        public static int PlayLaunchTheme = 0x7f14014f;
        public static int PortalDialogTheme = 0x7f140150;
        public static int PortalPrimaryButton = 0x7f140151;
        public static int PortalSecondaryButton = 0x7f140152;
        public static int PortalTextAction = 0x7f140153;
        public static int PortalTheme = 0x7f140154;
        public static int RentLaunchBase = 0x7f140174;
        public static int RentSystemLaunchTheme = 0x7f140175;
        public static int StreamTheme = 0x7f1401bc;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] AnalogStickView = { 0x7f040178, 0x7f04017b, 0x7f04020d, 0x7f04039c };
        public static int AnalogStickView_drawableBase = 0;
        public static int AnalogStickView_drawableHandle = 1;
        public static int AnalogStickView_handleRadius = 2;
        public static int AnalogStickView_radius = 3;
        public static int[] ButtonView = { 0x7f04017c, 0x7f04017e };
        public static int ButtonView_drawableIdle = 0;
        public static int ButtonView_drawablePressed = 1;
        public static int[] TouchpadView = { 0x7f04017c, 0x7f04017e };
        public static int TouchpadView_drawableIdle = 0;
        public static int TouchpadView_drawablePressed = 1;
    }

    public static final class xml {
        private xml() {}

        public static int filepaths = 0x7f160000;
        public static int preferences = 0x7f160001;
    }
}
