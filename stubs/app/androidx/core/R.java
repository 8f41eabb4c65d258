// Stand-in for androidx.core's R class, which the Android build generates for the app (an AAR's
// classes.jar has none). Only the ids that ViewCompat reads (RecyclerView calls it): view tag
// keys and accessibility action ids, which need no entry in the resource table.
package androidx.core;

public final class R {
  private R() {}

  public static final class id {
    public static int accessibility_custom_action_0 = 0x7f0b7100;
    public static int accessibility_custom_action_1 = 0x7f0b7101;
    public static int accessibility_custom_action_2 = 0x7f0b7102;
    public static int accessibility_custom_action_3 = 0x7f0b7103;
    public static int accessibility_custom_action_4 = 0x7f0b7104;
    public static int accessibility_custom_action_5 = 0x7f0b7105;
    public static int accessibility_custom_action_6 = 0x7f0b7106;
    public static int accessibility_custom_action_7 = 0x7f0b7107;
    public static int accessibility_custom_action_8 = 0x7f0b7108;
    public static int accessibility_custom_action_9 = 0x7f0b7109;
    public static int accessibility_custom_action_10 = 0x7f0b710a;
    public static int accessibility_custom_action_11 = 0x7f0b710b;
    public static int accessibility_custom_action_12 = 0x7f0b710c;
    public static int accessibility_custom_action_13 = 0x7f0b710d;
    public static int accessibility_custom_action_14 = 0x7f0b710e;
    public static int accessibility_custom_action_15 = 0x7f0b710f;
    public static int accessibility_custom_action_16 = 0x7f0b7110;
    public static int accessibility_custom_action_17 = 0x7f0b7111;
    public static int accessibility_custom_action_18 = 0x7f0b7112;
    public static int accessibility_custom_action_19 = 0x7f0b7113;
    public static int accessibility_custom_action_20 = 0x7f0b7114;
    public static int accessibility_custom_action_21 = 0x7f0b7115;
    public static int accessibility_custom_action_22 = 0x7f0b7116;
    public static int accessibility_custom_action_23 = 0x7f0b7117;
    public static int accessibility_custom_action_24 = 0x7f0b7118;
    public static int accessibility_custom_action_25 = 0x7f0b7119;
    public static int accessibility_custom_action_26 = 0x7f0b711a;
    public static int accessibility_custom_action_27 = 0x7f0b711b;
    public static int accessibility_custom_action_28 = 0x7f0b711c;
    public static int accessibility_custom_action_29 = 0x7f0b711d;
    public static int accessibility_custom_action_30 = 0x7f0b711e;
    public static int accessibility_custom_action_31 = 0x7f0b711f;
    public static int tag_accessibility_actions = 0x7f0b7120;
    public static int tag_accessibility_heading = 0x7f0b7121;
    public static int tag_accessibility_pane_title = 0x7f0b7122;
    public static int tag_on_receive_content_listener = 0x7f0b7123;
    public static int tag_on_receive_content_mime_types = 0x7f0b7124;
    public static int tag_screen_reader_focusable = 0x7f0b7125;
    public static int tag_state_description = 0x7f0b7126;
    public static int tag_unhandled_key_listeners = 0x7f0b7127;
  }
}
