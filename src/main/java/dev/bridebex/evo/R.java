package dev.bridebex.evo;

/** Resource IDs. */
public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 2131099702;

    public static int iconBackground = 2131099763;

    public static int splashscreen_background = 2131100606;

    public static int widget_accent = 2131100617;

    public static int widget_accent_soft = 2131100618;

    public static int widget_fill = 2131100619;

    public static int widget_ink = 2131100620;

    public static int widget_ink_fixed = 2131100621;

    public static int widget_on_ink = 2131100622;

    public static int widget_paper = 2131100623;

    public static int widget_paper_fixed = 2131100624;

    public static int widget_secondary = 2131100625;

    private color() {}
  }

  public static final class drawable {
    public static int __node_modules_pnpm_exporouter56218_b985cd51e1011976a9efe7a86102ad0e_node_modules_exporouter_assets_arrow_down = 2131230760;

    public static int __node_modules_pnpm_exporouter56218_b985cd51e1011976a9efe7a86102ad0e_node_modules_exporouter_assets_arrow_right = 2131230761;

    public static int __node_modules_pnpm_exporouter56218_b985cd51e1011976a9efe7a86102ad0e_node_modules_exporouter_assets_checkmark = 2131230762;

    public static int __node_modules_pnpm_exporouter56218_b985cd51e1011976a9efe7a86102ad0e_node_modules_exporouter_assets_error = 2131230763;

    public static int __node_modules_pnpm_exporouter56218_b985cd51e1011976a9efe7a86102ad0e_node_modules_exporouter_assets_file = 2131230764;

    public static int __node_modules_pnpm_exporouter56218_b985cd51e1011976a9efe7a86102ad0e_node_modules_exporouter_assets_forward = 2131230765;

    public static int __node_modules_pnpm_exporouter56218_b985cd51e1011976a9efe7a86102ad0e_node_modules_exporouter_assets_pkg = 2131230766;

    public static int __node_modules_pnpm_exporouter56218_b985cd51e1011976a9efe7a86102ad0e_node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131230767;

    public static int __node_modules_pnpm_exporouter56218_b985cd51e1011976a9efe7a86102ad0e_node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131230768;

    public static int __node_modules_pnpm_exporouter56218_b985cd51e1011976a9efe7a86102ad0e_node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131230769;

    public static int __node_modules_pnpm_exporouter56218_b985cd51e1011976a9efe7a86102ad0e_node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131230770;

    public static int __node_modules_pnpm_exporouter56218_b985cd51e1011976a9efe7a86102ad0e_node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131230771;

    public static int __node_modules_pnpm_exporouter56218_b985cd51e1011976a9efe7a86102ad0e_node_modules_exporouter_assets_sitemap = 2131230772;

    public static int __node_modules_pnpm_exporouter56218_b985cd51e1011976a9efe7a86102ad0e_node_modules_exporouter_assets_unmatched = 2131230773;

    public static int assets_agents_agentantigravitycolordark = 2131230853;

    public static int assets_agents_agentantigravitycolorlight = 2131230854;

    public static int assets_agents_agentclaudecolordark = 2131230855;

    public static int assets_agents_agentclaudecolorlight = 2131230856;

    public static int assets_agents_agentcursordark = 2131230857;

    public static int assets_agents_agentcursorlight = 2131230858;

    public static int assets_agents_agentgeminicolordark = 2131230859;

    public static int assets_agents_agentgeminicolorlight = 2131230860;

    public static int assets_agents_agentgithubcopilotdark = 2131230861;

    public static int assets_agents_agentgithubcopilotlight = 2131230862;

    public static int assets_agents_agentopenaidark = 2131230863;

    public static int assets_agents_agentopenailight = 2131230864;

    public static int assets_applesignin = 2131230865;

    public static int assets_googlesignin = 2131230866;

    public static int assets_icon = 2131230867;

    public static int ic_glyph_note = 2131230981;

    public static int ic_glyph_record = 2131230982;

    public static int ic_glyph_scan = 2131230983;

    public static int ic_glyph_search = 2131230984;

    public static int ic_launcher_background = 2131230986;

    public static int ic_shortcut_note = 2131231000;

    public static int ic_shortcut_record = 2131231001;

    public static int ic_shortcut_scan = 2131231002;

    public static int ic_shortcut_search = 2131231003;

    public static int rn_edit_text_material = 2131231157;

    public static int splashscreen = 2131231159;

    public static int splashscreen_logo = 2131231160;

    public static int widget_accent_circle = 2131231164;

    public static int widget_background = 2131231165;

    public static int widget_button_fill = 2131231166;

    public static int widget_button_ink = 2131231167;

    public static int widget_todo_dot = 2131231168;

    private drawable() {}
  }

  public static final class id {
    public static int action_note = 2131361875;

    public static int action_note_label = 2131361876;

    public static int action_record = 2131361877;

    public static int action_record_label = 2131361878;

    public static int action_scan = 2131361879;

    public static int action_scan_label = 2131361880;

    public static int todo_1 = 2131362432;

    public static int todo_2 = 2131362433;

    public static int todo_3 = 2131362434;

    public static int todos = 2131362435;

    public static int todos_count = 2131362436;

    public static int todos_empty = 2131362437;

    public static int todos_title = 2131362438;

    public static int widget_note_label = 2131362480;

    public static int widget_root = 2131362481;

    private id() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427400;

    private integer() {}
  }

  public static final class layout {
    public static int widget_capture = 2131558549;

    public static int widget_quick_note = 2131558550;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131755008;

    public static int ic_launcher_foreground = 2131755009;

    public static int ic_launcher_round = 2131755010;

    private mipmap() {}
  }

  public static final class raw {
    public static int __node_modules_pnpm_expogooglefontsmaterialsymbols0444_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886080;

    public static int __node_modules_pnpm_expovectoricons1511_expofont5607_reactnative0853_babelcore7297_reac_b7ec14c510277252aeec00eebab7fe3a_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131886081;

    public static int __node_modules_pnpm_expovectoricons1511_expofont5607_reactnative0853_babelcore7297_reac_b7ec14c510277252aeec00eebab7fe3a_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131886082;

    public static int keep = 2131886083;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131951647;

    public static int card_sync_channel = 2131951661;

    public static int card_sync_notification = 2131951662;

    public static int card_sync_progress = 2131951663;

    public static int item_reminder_channel = 2131951815;

    public static int item_reminder_complete = 2131951816;

    public static int item_reminder_snooze = 2131951817;

    public static int item_reminder_title = 2131951818;

    public static int mira_reminder_channel = 2131951940;

    public static int react_native_dev_server_ip = 2131952023;

    public static int upload_channel = 2131952055;

    public static int upload_notification = 2131952056;

    public static int widget_capture_description = 2131952057;

    public static int widget_capture_name = 2131952058;

    public static int widget_no_todos = 2131952059;

    public static int widget_note = 2131952060;

    public static int widget_quick_note_description = 2131952061;

    public static int widget_quick_note_name = 2131952062;

    public static int widget_record = 2131952063;

    public static int widget_scan = 2131952064;

    public static int widget_sign_in = 2131952065;

    public static int widget_todos = 2131952066;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2132017165;

    public static int Theme_App_SplashScreen = 2132017795;

    public static int Theme_Bridebex_Scanner = 2132017908;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2132148233;

    public static int widget_capture_info = 2132148238;

    public static int widget_quick_note_info = 2132148239;

    private xml() {}
  }
}
