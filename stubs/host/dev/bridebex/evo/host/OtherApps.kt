/*
 * Stand-in for other apps installed on the device, which Robolectric's package manager does not
 * have: addViewer() installs one more app (org.example.viewer1, viewer2, …) whose activity opens
 * content of a MIME type (VIEW, DEFAULT, content://). As on a device, an intent that two apps can
 * open resolves to the system's chooser. The start's `!viewer <mime type>` line calls it; what such
 * an app is started with is answered by `!result`.
 */
package dev.bridebex.evo.host

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import org.robolectric.Shadows.shadowOf

object OtherApps {
  fun addViewer(context: Context, mime: String): ComponentName {
    val pm = shadowOf(context.packageManager)
    val count = context.packageManager.getInstalledPackages(0).count { it.packageName.startsWith(VIEWER) }
    val viewer = ComponentName("$VIEWER${count + 1}", "$VIEWER${count + 1}.ViewActivity")
    pm.addActivityIfNotPresent(viewer)
    pm.addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_DEFAULT)
      addDataScheme("content")
      addDataType(mime)
    })
    pm.setShouldShowActivityChooser(true)
    return viewer
  }

  private const val VIEWER = "org.example.viewer"
}
