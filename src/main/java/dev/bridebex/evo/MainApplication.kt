/*
 * Starts the application and builds the React Native host from the autolinked packages plus the
 * app's own native packages. On creation it installs crash recording, sets the new-architecture
 * release level, loads React Native and notifies Expo lifecycle listeners, in that order.
 * Configuration changes are passed on to the same Expo dispatcher.
 */
package dev.bridebex.evo

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import dev.bridebex.evo.archive.ArchivePackage
import dev.bridebex.evo.scanner.DocumentScannerPackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    // The host is built only on first access to reactHost. The app's own packages are appended
    // after the autolinked ones, in the order listed.
    val packageList = PackageList(this).packages.apply {
      add(DocumentPreviewPackage())
      add(SafeImageDownloadPackage())
      add(RecordingRecoveryPackage())
      add(ApkUpdatePackage())
      add(OpenedDocumentPackage())
      add(OpenWithPackage())
      add(AppLocalePackage())
      add(BridebexNetworkPackage())
      add(BackgroundUploadPackage())
      add(MiraRemindersPackage())
      add(HomeActionsPackage())
      add(TaskDuePickerPackage())
      add(ItemRemindersPackage())
      add(CalendarEventsPackage())
      add(CrashReportPackage())
      // Card capture is added through a helper that receives the application rather than through
      // add.
      addCardCapturePackage(this)
      add(DocumentScannerPackage())
      add(ArchivePackage())
    }
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList = packageList,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Crash recording is installed before React Native is loaded.
    CrashRecorder.install(this)
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      // "stable".uppercase() gives "STABLE". If valueOf finds no such constant, the catch falls
      // back to STABLE, so both paths set STABLE.
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    // Expo lifecycle listeners are notified only after React Native has been loaded.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Runs after the base class has handled the change.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
