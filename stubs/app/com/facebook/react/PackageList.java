// Stand-in for the class that React Native's build generates: the autolinked packages. This tree
// autolinks none, so the list starts empty and MainApplication appends its own.
package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;

public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
