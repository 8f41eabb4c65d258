package dev.bridebex.evo

import com.facebook.react.ReactApplication
import dev.bridebex.evo.start.Js
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startRegistersEveryPackageAndAnswersCalls() {
    val app = RuntimeEnvironment.getApplication()
    val activity = Js.launch().get()
    val context = (app as ReactApplication).reactHost.currentReactContext!!
    assertSame(activity, context.currentActivity)
    assertEquals(
      listOf(
        "BridebexDocumentPreview", "BridebexSafeImageDownload", "RecordingRecovery", "BridebexApkUpdate",
        "BridebexOpenedDocument", "BridebexOpenWith", "BridebexAppLocale", "BridebexNetwork",
        "BridebexBackgroundUpload",
      ),
      context.nativeModules.keys.take(9),
    )
    assertEquals(
      listOf(
        "BridebexHomeActions", "BridebexTaskDuePicker", "BridebexReminders", "BridebexCalendar",
        "BridebexCrashReport", "BridebexCard", "BridebexDocumentScanner", "BridebexArchive",
      ),
      context.nativeModules.keys.toList().takeLast(8),
    )
    assertEquals("return [\"en-US\"]", Js.call("BridebexAppLocale", "systemLanguages"))
  }
}
