package dev.bridebex.evo

import android.content.ClipData
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

/**
 * Single activity. It turns opened documents into the share flow and keeps a
 * one-shot share from being restored as a share again.
 */
class MainActivity : ReactActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)

        // A document opened as a view intent is presented as a one-item share.
        val translated = openedDocumentAsShare(intent)
        // The intent is swapped before the share check, so an opened document counts as sharing
        // below.
        translated?.let(::setIntent)

        val action = intent?.action
        val sharing = action == Intent.ACTION_SEND || action == Intent.ACTION_SEND_MULTIPLE

        // A share that is being restored or relaunched from history is replaced
        // by a plain launcher intent before super.onCreate sees it.
        val disposableShare = sharing &&
            (savedInstanceState != null ||
                intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0)
        // Without this, a restored or history-launched activity would run the same share a second
        // time.
        if (disposableShare) {
            setIntent(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(this, MainActivity::class.java),
            )
        } else {
            // The name is recorded only for a fresh share, never for one replaced above.
            translated?.let(::markOpened)
        }

        // Below 600dp the screen stays in portrait; larger screens follow the system.
        applyOrientationPolicy(resources.configuration)

        // The saved state is deliberately not passed on to super.onCreate.
        super.onCreate(null)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyOrientationPolicy(newConfig)
    }

    private fun applyOrientationPolicy(config: Configuration) {
        // For example, 600 leaves orientation free and 599 locks it to portrait.
        val next = if (config.smallestScreenWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Assigning only on a change avoids repeating the same request on every configuration
        // change.
        if (requestedOrientation != next) requestedOrientation = next
    }

    // An intent arriving while the activity is running is translated the same way.
    override fun onNewIntent(intent: Intent) {
        val translated = openedDocumentAsShare(intent)
        translated?.let(::markOpened)
        val delivered = translated ?: intent
        // Set before super.onNewIntent, so later reads of intent, including back handling, see the
        // translated share.
        setIntent(delivered)
        super.onNewIntent(delivered)
    }

    /** Records the display name of the first shared document, if it can be read. */
    private fun markOpened(share: Intent) {
        val clip = share.clipData ?: return
        if (clip.itemCount <= 0) return
        val uri = clip.getItemAt(0)?.uri ?: return
        // A provider that throws or returns no row leaves the name unread, and nothing is marked.
        val fileName = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
        }.getOrNull()
        if (!fileName.isNullOrBlank()) OpenedDocument.mark(fileName)
    }

    /** Converts a content VIEW intent into a single-file SEND intent; returns null
     * for any other intent. Without a known MIME type the document is sent as
     * `application/octet-stream`. */
    private fun openedDocumentAsShare(source: Intent?): Intent? {
        if (source == null || source.action != Intent.ACTION_VIEW) return null
        val uri = source.data ?: return null
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return null
        // The intent's own type wins; the resolver is asked only when it is null.
        val type = source.type
            ?: runCatching { contentResolver.getType(uri) }.getOrNull()
            ?: "application/octet-stream"

        return Intent(Intent.ACTION_SEND).apply {
            this.type = type
            putExtra(Intent.EXTRA_STREAM, uri)
            // The URI is also put in clipData so the read grant below covers it for receivers.
            clipData = ClipData.newRawUri(null, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Only the history flag is carried over, so the restored-share check in onCreate still
            // works.
            addFlags(source.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        }
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "main"

    /**
     * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
     * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              fabricEnabled
          ){})

  /**
   * Align the back button behavior with Android S
   * where moving root activities to background instead of finishing activities.
   */
  override fun invokeDefaultOnBackPressed() {
      // A share leaves by sending its task back; if that fails, the checks below apply.
      if ((
          intent?.action == Intent.ACTION_SEND ||
              intent?.action == Intent.ACTION_SEND_MULTIPLE
          ) &&
          moveTaskToBack(true)
      ) {
          return
      }
      // On R and earlier, a root activity is moved back rather than finished.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      // Use the default back button implementation on Android S
      // because it's doing more than [Activity.moveTaskToBack] in fact.
      super.invokeDefaultOnBackPressed()
  }

    private companion object {
        // Smallest screen width, in dp, from which the orientation is not fixed.
        const val TABLET_MIN_SMALLEST_WIDTH_DP = 600
    }
}
