package com.qualeren.metalboxlauncher;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int back_enter = 2130771980;
        public static int back_exit = 2130771981;
        public static int zoomin = 2130771995;
        public static int zoomout = 2130771996;

        private anim() {
        }
    }

    public static final class array {
        public static int config_labels = 2130903040;

        private array() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;

        private dimen() {
        }
    }

    public static final class id {
        public static int action_settings = 2131296311;
        public static int btn_back = 2131296322;
        public static int ll_theme_list = 2131296356;
        public static int local_privacy_scroll = 2131296357;
        public static int pb_loading = 2131296370;
        public static int sv_themes = 2131296403;
        public static int tv_error = 2131296428;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_theme_store = 2131492893;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int app = 2131623936;
        public static int metalbox_app = 2131623937;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int mb_config = 2131689472;
        public static int privacy_policy = 2131689473;
        public static int triangle = 2131689474;

        private raw() {
        }
    }

    public static final class string {
        public static int action_settings = 2131755035;
        public static int active_package = 2131755036;
        public static int active_package_selected = 2131755037;
        public static int agree = 2131755038;
        public static int albedo_only = 2131755039;
        public static int ambient_particles = 2131755040;
        public static int ambient_particles_debug = 2131755041;
        public static int app_name = 2131755043;
        public static int basic_render = 2131755044;
        public static int beam_debug = 2131755045;
        public static int bloom_intensity = 2131755046;
        public static int cancel = 2131755047;
        public static int cannot_open_settings = 2131755048;
        public static int center_flame = 2131755049;
        public static int close = 2131755050;
        public static int confirm = 2131755051;
        public static int debug_ibl_texture = 2131755052;
        public static int debug_section = 2131755053;
        public static int debug_settings = 2131755054;
        public static int debug_settings_toggled = 2131755055;
        public static int debug_shadow_light_index = 2131755056;
        public static int debug_shadow_lights_count = 2131755057;
        public static int debug_shadow_map = 2131755058;
        public static int disagree = 2131755059;
        public static int dock_icon_size_label = 2131755060;
        public static int effects = 2131755061;
        public static int enable_normal_map = 2131755062;
        public static int enable_shadow = 2131755063;
        public static int exit = 2131755064;
        public static int failed_start_shortcut = 2131755065;
        public static int filter_hint = 2131755066;
        public static int flame_debug = 2131755067;
        public static int fps = 2131755068;
        public static int fps_display = 2131755069;
        public static int fullscreen_bloom = 2131755070;
        public static int gamma_correction = 2131755071;
        public static int go_to_settings = 2131755072;
        public static int hello_world = 2131755073;
        public static int hidden = 2131755074;
        public static int ibl_environment_light = 2131755075;
        public static int icon_size_label = 2131755076;
        public static int icons_per_page_label = 2131755077;
        public static int icons_per_row_label = 2131755078;
        public static int invalid_input = 2131755079;
        public static int later = 2131755080;
        public static int launcher_apps_unavailable = 2131755081;
        public static int launcher_apps_unavailable_short = 2131755082;
        public static int layout_config = 2131755083;
        public static int layout_saved = 2131755084;
        public static int layout_transition_particles = 2131755085;
        public static int lighting_postprocess = 2131755086;
        public static int move_beams = 2131755087;
        public static int navigation_settings = 2131755088;
        public static int no_shortcuts_for_pkg = 2131755089;
        public static int normal_strength = 2131755090;
        public static int not_default_launcher_shortcut = 2131755091;
        public static int notification_access_message = 2131755092;
        public static int notification_access_title = 2131755093;
        public static int notification_manual_message = 2131755094;
        public static int particle_parameters = 2131755095;
        public static int permission_cannot_disable_launcher = 2131755096;
        public static int permission_cannot_disable_notification = 2131755097;
        public static int permission_notification_listener = 2131755098;
        public static int permission_set_default_launcher = 2131755099;
        public static int preserve_egl_context_on_pause = 2131755100;
        public static int privacy_policy_title = 2131755101;
        public static int render_settings = 2131755102;
        public static int render_settings_saved = 2131755103;
        public static int save = 2131755104;
        public static int scene_environment_light = 2131755105;
        public static int scene_rotation_animation = 2131755106;
        public static int select_active_package = 2131755108;
        public static int set_default_launcher_message = 2131755109;
        public static int set_default_launcher_title = 2131755110;
        public static int settings = 2131755111;
        public static int shortcut_debug_viewport = 2131755112;
        public static int shortcuts = 2131755113;
        public static int shortcuts_api_requires_api = 2131755114;
        public static int shortcuts_dbg = 2131755115;
        public static int shortcuts_for_pkg_title = 2131755116;
        public static int surround_beams = 2131755118;
        public static int theme_active = 2131755119;
        public static int theme_applied = 2131755120;
        public static int theme_applied_toast = 2131755121;
        public static int theme_apply = 2131755122;
        public static int theme_apply_success = 2131755123;
        public static int theme_check_network = 2131755124;
        public static int theme_download_and_apply = 2131755125;
        public static int theme_download_failed = 2131755126;
        public static int theme_download_url_failed = 2131755127;
        public static int theme_downloading = 2131755128;
        public static int theme_downloading_progress = 2131755129;
        public static int theme_extract_failed = 2131755130;
        public static int theme_extracting = 2131755131;
        public static int theme_free = 2131755132;
        public static int theme_getting_download_url = 2131755133;
        public static int theme_load_failed = 2131755134;
        public static int theme_metadata = 2131755135;
        public static int theme_price = 2131755136;
        public static int theme_redownload = 2131755137;
        public static int theme_size_bytes = 2131755138;
        public static int theme_size_kilobytes = 2131755139;
        public static int theme_size_megabytes = 2131755140;
        public static int theme_store = 2131755141;
        public static int theme_update_available = 2131755142;
        public static int theme_update_hint = 2131755143;
        public static int uninstall = 2131755144;
        public static int visible = 2131755145;

        private string() {
        }
    }

    public static final class style {
        public static int AnimationActivity = 2131820549;
        public static int AppTheme = 2131820550;

        private style() {
        }
    }
}
