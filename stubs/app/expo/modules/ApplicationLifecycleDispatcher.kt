// Stand-in for Expo: hands application events to the Expo modules' lifecycle listeners. This
// tree links no Expo module, so there are no listeners to tell.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic fun onApplicationCreate(application: Application) = Unit

  @JvmStatic fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
