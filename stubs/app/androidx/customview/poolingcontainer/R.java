// Stand-in for customview-poolingcontainer's R class, which the Android build generates for the
// app (an AAR's classes.jar has none). Its two ids are view tag keys (RecyclerView sets them), so
// they need no entry in the resource table.
package androidx.customview.poolingcontainer;

public final class R {
  private R() {}

  public static final class id {
    public static int is_pooling_container_tag = 0x7f0b7200;
    public static int pooling_container_listener_holder_tag = 0x7f0b7201;
  }
}
