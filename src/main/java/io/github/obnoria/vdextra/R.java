package io.github.obnoria.vdextra;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int md_background=0x7f0502b6;
    public static int md_error=0x7f0502b7;
    public static int md_on_background=0x7f0502b8;
    public static int md_on_error=0x7f0502b9;
    public static int md_on_primary=0x7f0502ba;
    public static int md_on_primary_container=0x7f0502bb;
    public static int md_on_secondary=0x7f0502bc;
    public static int md_on_secondary_container=0x7f0502bd;
    public static int md_on_surface=0x7f0502be;
    public static int md_on_surface_variant=0x7f0502bf;
    public static int md_outline=0x7f0502c0;
    public static int md_outline_variant=0x7f0502c1;
    public static int md_primary=0x7f0502c2;
    public static int md_primary_container=0x7f0502c3;
    public static int md_ripple=0x7f0502c4;
    public static int md_secondary=0x7f0502c5;
    public static int md_secondary_container=0x7f0502c6;
    public static int md_surface=0x7f0502c7;
    public static int md_surface_container=0x7f0502c8;
    public static int md_surface_container_high=0x7f0502c9;
    public static int md_surface_container_highest=0x7f0502ca;
    public static int md_surface_container_low=0x7f0502cb;
    public static int md_surface_container_lowest=0x7f0502cc;
    public static int md_surface_variant=0x7f0502cd;
    public static int md_tertiary=0x7f0502ce;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_app=0x7f070086;
    public static int ic_check_circle=0x7f07008e;
    public static int ic_dict=0x7f070091;
    public static int ic_home=0x7f070092;
    public static int ic_launcher=0x7f070094;
    public static int ic_module=0x7f070098;
    public static int ic_options=0x7f07009d;
    public static int ic_warning=0x7f07009f;
  }

  public static final class id {
    private id() {}

    public static int about_value=0x7f08000e;
    public static int about_version=0x7f08000f;
    public static int bottom_nav=0x7f080059;
    public static int channel_value=0x7f080064;
    public static int home_info_dict=0x7f0800c0;
    public static int home_info_system=0x7f0800c1;
    public static int home_status=0x7f0800c2;
    public static int home_status_icon=0x7f0800c3;
    public static int home_status_sub=0x7f0800c4;
    public static int home_status_text=0x7f0800c5;
    public static int info_icon=0x7f0800cf;
    public static int info_label=0x7f0800d0;
    public static int info_value=0x7f0800d1;
    public static int lang_value=0x7f0800d9;
    public static int music_source_value=0x7f08011e;
    public static int nav_home=0x7f08011f;
    public static int nav_options=0x7f080120;
    public static int page_home=0x7f080142;
    public static int page_options=0x7f080143;
    public static int row_about=0x7f08015e;
    public static int row_channel=0x7f08015f;
    public static int row_language=0x7f080161;
    public static int row_music_source=0x7f080162;
    public static int row_settings_fit=0x7f080163;
    public static int row_sounds=0x7f080164;
    public static int row_update=0x7f080165;
    public static int snd0=0x7f080188;
    public static int snd1=0x7f080189;
    public static int snd2=0x7f08018a;
    public static int snd3=0x7f08018b;
    public static int snd4=0x7f08018c;
    public static int snd5=0x7f08018d;
    public static int snd6=0x7f08018e;
    public static int sounds_value=0x7f08018f;
    public static int sw_settings_fit=0x7f0801a5;
    public static int toolbar=0x7f0801c9;
    public static int update_value=0x7f0801dc;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main=0x7f0b001c;
    public static int dialog_about=0x7f0b002d;
    public static int dialog_sounds=0x7f0b002e;
    public static int item_info=0x7f0b0031;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_nav=0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int about_author=0x7f0f001b;
    public static int about_blurb=0x7f0f001c;
    public static int about_credit=0x7f0f001d;
    public static int about_credit_title=0x7f0f001e;
    public static int about_license=0x7f0f001f;
    public static int about_license_title=0x7f0f0020;
    public static int about_music=0x7f0f0021;
    public static int about_music_title=0x7f0f0022;
    public static int about_source=0x7f0f0023;
    public static int about_title=0x7f0f0024;
    public static int about_version_format=0x7f0f0025;
    public static int action_done=0x7f0f0026;
    public static int app_description=0x7f0f0028;
    public static int app_name=0x7f0f0029;
    public static int bitrate_extend_support=0x7f0f002b;
    public static int bitrate_extend_title=0x7f0f002c;
    public static int bitrate_unlock_support=0x7f0f002d;
    public static int bitrate_unlock_title=0x7f0f002e;
    public static int dialog_channel_title=0x7f0f0040;
    public static int dialog_language_title=0x7f0f0041;
    public static int dialog_music_source_title=0x7f0f0042;
    public static int dialog_scale_title=0x7f0f0043;
    public static int dialog_sounds_title=0x7f0f0044;
    public static int dict_language_title=0x7f0f0045;
    public static int info_module_version=0x7f0f004d;
    public static int info_vd_version=0x7f0f004e;
    public static int lang_entry_format=0x7f0f0050;
    public static int lang_off=0x7f0f0051;
    public static int music_source_custom=0x7f0f00b6;
    public static int music_source_nightride=0x7f0f00fa;
    public static int music_source_pick=0x7f0f00b7;
    public static int music_source_plaza=0x7f0f00b8;
    public static int music_source_rainwave=0x7f0f00fb;
    public static int music_source_title=0x7f0f00b9;
    public static int music_source_vd=0x7f0f00ba;
    public static int music_volume_format=0x7f0f00bb;
    public static int music_volume_support=0x7f0f00bc;
    public static int music_volume_title=0x7f0f00bd;
    public static int nav_home=0x7f0f00be;
    public static int nav_options=0x7f0f00bf;
    public static int network_force_lan_support=0x7f0f00c0;
    public static int network_force_lan_title=0x7f0f00c1;
    public static int notif_channel_music=0x7f0f00c2;
    public static int notif_channel_updates=0x7f0f00c3;
    public static int notif_music_missing_text=0x7f0f00c4;
    public static int notif_music_missing_text_format=0x7f0f00c5;
    public static int notif_music_missing_title=0x7f0f00c6;
    public static int notif_update_text_format=0x7f0f00c7;
    public static int notif_update_title=0x7f0f00c8;
    public static int scale_hint=0x7f0f00ce;
    public static int section_about=0x7f0f00d3;
    public static int section_bitrate=0x7f0f00d4;
    public static int section_language=0x7f0f00d5;
    public static int section_network=0x7f0f00d6;
    public static int section_sound=0x7f0f00d7;
    public static int section_updates=0x7f0f00d8;
    public static int settings_fit_support=0x7f0f00d9;
    public static int settings_fit_title=0x7f0f00da;
    public static int sound_no_perf_support=0x7f0f00dd;
    public static int sound_no_perf_title=0x7f0f00de;
    public static int status_active=0x7f0f00df;
    public static int status_inactive=0x7f0f00e1;
    public static int status_inactive_hint=0x7f0f00e2;
    public static int toast_language_format=0x7f0f00e3;
    public static int toast_music_format=0x7f0f00e4;
    public static int toast_music_no_path=0x7f0f00e5;
    public static int toast_music_no_picker=0x7f0f00e6;
    public static int update_available_format=0x7f0f00e7;
    public static int update_channel_dev=0x7f0f00e8;
    public static int update_channel_stable=0x7f0f00e9;
    public static int update_channel_title=0x7f0f00ea;
    public static int update_check_title=0x7f0f00eb;
    public static int update_checking=0x7f0f00ec;
    public static int update_current_format=0x7f0f00ed;
    public static int update_downloading=0x7f0f00ee;
    public static int update_failed_format=0x7f0f00ef;
    public static int update_installing=0x7f0f00f0;
    public static int update_needs_permission=0x7f0f00f1;
    public static int update_restart_hint=0x7f0f00f2;
    public static int update_up_to_date=0x7f0f00f3;
    public static int url_author=0x7f0f00f4;
    public static int url_plaza=0x7f0f00f5;
    public static int url_potatoru=0x7f0f00f6;
    public static int url_repo=0x7f0f00f7;
    public static int url_upstream=0x7f0f00f8;
    public static int version_not_installed=0x7f0f00f9;
  }

  public static final class style {
    private style() {}

    public static int Theme_VDExtra=0x7f100274;
    public static int VD_Card=0x7f1002e7;
    public static int VD_Item=0x7f1002e8;
    public static int VD_Section=0x7f1002e9;
    public static int VD_Support=0x7f1002ea;
    public static int VD_Switch=0x7f1002eb;
    public static int VD_Title=0x7f1002ec;
  }
}
