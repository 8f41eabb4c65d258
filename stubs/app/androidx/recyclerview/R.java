// Stand-in for androidx.recyclerview's R class, which the Android build generates for the app
// (an AAR's classes.jar has none). Only the members that RecyclerView and ItemTouchHelper read
// on the scanner's paths; the dimens are in res/values/scanner.xml, pinned in public_scanner.xml.
package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    /** Not in the theme, so RecyclerView takes its defaults. */
    public static int recyclerViewStyle = 0x7f030000;
  }

  public static final class dimen {
    public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f070000;
    public static int item_touch_helper_swipe_escape_max_velocity = 0x7f070001;
    public static int item_touch_helper_swipe_escape_velocity = 0x7f070002;
  }

  public static final class id {
    /** A view tag key only: any application id will do. */
    public static int item_touch_helper_previous_elevation = 0x7f0b7000;
  }

  public static final class styleable {
    /** Sorted by id; the library's own attributes are not in the table and read as unset. */
    public static int[] RecyclerView = {
      0x010100c4, 0x010100eb, 0x010100f1,
      0x7f030001, 0x7f030002, 0x7f030003, 0x7f030004, 0x7f030005,
      0x7f030006, 0x7f030007, 0x7f030008, 0x7f030009
    };
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;
  }
}
