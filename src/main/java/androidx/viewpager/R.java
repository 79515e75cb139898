package androidx.viewpager;

public final class R {

	private R() {}

	public static final class attr {

		private attr() {}

		public static final int alpha = 2130968622;
		public static final int font = 2130969138;
		public static final int fontProviderAuthority = 2130969140;
		public static final int fontProviderCerts = 2130969141;
		public static final int fontProviderFetchStrategy = 2130969143;
		public static final int fontProviderFetchTimeout = 2130969144;
		public static final int fontProviderPackage = 2130969145;
		public static final int fontProviderQuery = 2130969146;
		public static final int fontStyle = 2130969148;
		public static final int fontVariationSettings = 2130969149;
		public static final int fontWeight = 2130969150;
		public static final int ttcIndex = 2130969938;
	}

	public static final class color {

		private color() {}

		public static final int notification_action_color_filter = 2131100598;
		public static final int notification_icon_bg_color = 2131100599;
		public static final int ripple_material_light = 2131100612;
		public static final int secondary_text_default_material_light = 2131100614;
	}

	public static final class dimen {

		private dimen() {}

		public static final int compat_button_inset_horizontal_material = 2131165270;
		public static final int compat_button_inset_vertical_material = 2131165271;
		public static final int compat_button_padding_horizontal_material = 2131165272;
		public static final int compat_button_padding_vertical_material = 2131165273;
		public static final int compat_control_corner_material = 2131165274;
		public static final int compat_notification_large_icon_max_height = 2131165275;
		public static final int compat_notification_large_icon_max_width = 2131165276;
		public static final int notification_action_icon_size = 2131166192;
		public static final int notification_action_text_size = 2131166193;
		public static final int notification_big_circle_margin = 2131166194;
		public static final int notification_content_margin_start = 2131166195;
		public static final int notification_large_icon_height = 2131166196;
		public static final int notification_large_icon_width = 2131166197;
		public static final int notification_main_column_padding_top = 2131166198;
		public static final int notification_media_narrow_margin = 2131166199;
		public static final int notification_right_icon_size = 2131166200;
		public static final int notification_right_side_padding_top = 2131166201;
		public static final int notification_small_icon_background_padding = 2131166202;
		public static final int notification_small_icon_size_as_large = 2131166203;
		public static final int notification_subtext_size = 2131166204;
		public static final int notification_top_pad = 2131166205;
		public static final int notification_top_pad_large_text = 2131166206;
	}

	public static final class drawable {

		private drawable() {}

		public static final int notification_action_background = 2131231080;
		public static final int notification_bg = 2131231081;
		public static final int notification_bg_low = 2131231082;
		public static final int notification_bg_low_normal = 2131231083;
		public static final int notification_bg_low_pressed = 2131231084;
		public static final int notification_bg_normal = 2131231085;
		public static final int notification_bg_normal_pressed = 2131231086;
		public static final int notification_icon_background = 2131231087;
		public static final int notification_template_icon_bg = 2131231089;
		public static final int notification_template_icon_low_bg = 2131231090;
		public static final int notification_tile_bg = 2131231091;
		public static final int notify_panel_notification_icon_bg = 2131231092;
	}

	public static final class id {

		private id() {}

		public static final int action_container = 2131361851;
		public static final int action_divider = 2131361853;
		public static final int action_image = 2131361854;
		public static final int action_text = 2131361860;
		public static final int actions = 2131361861;
		public static final int async = 2131361878;
		public static final int blocking = 2131361925;
		public static final int chronometer = 2131361958;
		public static final int forever = 2131362099;
		public static final int icon = 2131362122;
		public static final int icon_group = 2131362123;
		public static final int info = 2131362134;
		public static final int italic = 2131362137;
		public static final int line1 = 2131362202;
		public static final int line3 = 2131362203;
		public static final int normal = 2131362336;
		public static final int notification_background = 2131362338;
		public static final int notification_main_column = 2131362339;
		public static final int notification_main_column_container = 2131362340;
		public static final int right_icon = 2131362397;
		public static final int right_side = 2131362398;
		public static final int tag_transition_group = 2131362508;
		public static final int tag_unhandled_key_event_manager = 2131362509;
		public static final int tag_unhandled_key_listeners = 2131362510;
		public static final int text = 2131362513;
		public static final int text2 = 2131362514;
		public static final int time = 2131362529;
		public static final int title = 2131362530;
	}

	public static final class integer {

		private integer() {}

		public static final int status_bar_notification_info_maxnum = 2131427399;
	}

	public static final class layout {

		private layout() {}

		public static final int notification_action = 2131558557;
		public static final int notification_action_tombstone = 2131558558;
		public static final int notification_template_custom_big = 2131558559;
		public static final int notification_template_icon_group = 2131558560;
		public static final int notification_template_part_chronometer = 2131558561;
		public static final int notification_template_part_time = 2131558562;
	}

	public static final class string {

		private string() {}

		public static final int status_bar_notification_info_overflow = 2131886648;
	}

	public static final class style {

		private style() {}

		public static final int TextAppearance_Compat_Notification = 2131952107;
		public static final int TextAppearance_Compat_Notification_Info = 2131952108;
		public static final int TextAppearance_Compat_Notification_Line2 = 2131952109;
		public static final int TextAppearance_Compat_Notification_Time = 2131952110;
		public static final int TextAppearance_Compat_Notification_Title = 2131952111;
		public static final int Widget_Compat_NotificationActionContainer = 2131952512;
		public static final int Widget_Compat_NotificationActionText = 2131952513;
	}

	public static final class styleable {

		private styleable() {}

		public static final int[] ColorStateListItem = new int[] {
			16843173, 16843551, 16844359, 2130968622,
			2130969269
		};
		public static final int ColorStateListItem_alpha = 3;
		public static final int ColorStateListItem_android_alpha = 1;
		public static final int ColorStateListItem_android_color = 0;
		public static final int ColorStateListItem_android_lStar = 2;
		public static final int ColorStateListItem_lStar = 4;
		public static final int[] FontFamily = new int[] {
			2130969140, 2130969141, 2130969142, 2130969143,
			2130969144, 2130969145, 2130969146, 2130969147
		};
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFallbackQuery = 2;
		public static final int FontFamily_fontProviderFetchStrategy = 3;
		public static final int FontFamily_fontProviderFetchTimeout = 4;
		public static final int FontFamily_fontProviderPackage = 5;
		public static final int FontFamily_fontProviderQuery = 6;
		public static final int FontFamily_fontProviderSystemFontFamily = 7;
		public static final int[] FontFamilyFont = new int[] {
			16844082, 16844083, 16844095, 16844143,
			16844144, 2130969138, 2130969148, 2130969149,
			2130969150, 2130969938
		};
		public static final int FontFamilyFont_android_font = 0;
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_android_fontVariationSettings = 4;
		public static final int FontFamilyFont_android_fontWeight = 1;
		public static final int FontFamilyFont_android_ttcIndex = 3;
		public static final int FontFamilyFont_font = 5;
		public static final int FontFamilyFont_fontStyle = 6;
		public static final int FontFamilyFont_fontVariationSettings = 7;
		public static final int FontFamilyFont_fontWeight = 8;
		public static final int FontFamilyFont_ttcIndex = 9;
		public static final int[] GradientColor = new int[] {
			16843165, 16843166, 16843169, 16843170,
			16843171, 16843172, 16843265, 16843275,
			16844048, 16844049, 16844050, 16844051
		};
		public static final int GradientColor_android_centerColor = 7;
		public static final int GradientColor_android_centerX = 3;
		public static final int GradientColor_android_centerY = 4;
		public static final int GradientColor_android_endColor = 1;
		public static final int GradientColor_android_endX = 10;
		public static final int GradientColor_android_endY = 11;
		public static final int GradientColor_android_gradientRadius = 5;
		public static final int GradientColor_android_startColor = 0;
		public static final int GradientColor_android_startX = 8;
		public static final int GradientColor_android_startY = 9;
		public static final int GradientColor_android_tileMode = 6;
		public static final int GradientColor_android_type = 2;
		public static final int[] GradientColorItem = new int[] {
			16843173, 16844052
		};
		public static final int GradientColorItem_android_color = 0;
		public static final int GradientColorItem_android_offset = 1;
	}
}
