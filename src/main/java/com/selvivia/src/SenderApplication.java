/*
 * Runs AppStartup initialization once per process, after the framework's own Application setup in
 * super.onCreate.
 */
package com.selvivia.src;

import android.app.Application;

import startup.AppStartup;

public final class SenderApplication extends Application {
   @Override
   public final void onCreate() {
      super.onCreate();
      AppStartup.INSTANCE.initialize(this);
   }
}
