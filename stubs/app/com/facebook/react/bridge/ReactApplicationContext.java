// Stand-in for the React Native runtime: the application-wide React context.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }

  /** Creates each package's modules and registers them by name, in the packages' order. */
  public void initializeModules(java.util.List<? extends com.facebook.react.ReactPackage> packages) {
    for (com.facebook.react.ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(this)) registerModule(module);
    }
    for (NativeModule module : getNativeModules().values()) module.initialize();
  }
}
