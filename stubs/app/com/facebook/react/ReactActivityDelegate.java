// Stand-in for the React Native runtime: the activity's link to the React host.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.bridge.ReactContext;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }

  /**
   * Only starts the host; unlike React Native's delegate, it neither renders the main component
   * nor sets the activity's content view.
   */
  public void onCreate(Bundle savedInstanceState) {
    getReactHost().start();
  }

  public void onResume() {
    getReactHost().onHostResume(mActivity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(mActivity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    ReactContext context = getReactHost().getCurrentReactContext();
    if (context != null) context.onActivityResult(mActivity, requestCode, resultCode, data);
  }

  public boolean onNewIntent(Intent intent) {
    ReactContext context = getReactHost().getCurrentReactContext();
    if (context == null) return false;
    context.onNewIntent(mActivity, intent);
    return true;
  }
}
