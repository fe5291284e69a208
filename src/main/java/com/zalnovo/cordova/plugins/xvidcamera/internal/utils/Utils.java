/*
 * Looks up a resource id by name and type at run time, in the package of the given context.
 */
package com.zalnovo.cordova.plugins.xvidcamera.internal.utils;

import android.content.Context;

public class Utils {
  /** The id of the resource with this name and type in the app's package, 0 if there is none. */
  public static int getResourceId(Context context, String name, String type) {
    return context.getResources().getIdentifier(name, type, context.getPackageName());
  }
}
