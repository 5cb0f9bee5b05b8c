/*
 * Gives Java and Kotlin callers the application context stored in MirrorScreenApplication's
 * companion, through one static getter.
 */
package com.dalvarix.screencas.cxtpzs.app;

import android.content.Context;

/**
 * The application context that MirrorScreenApplication keeps, for Kotlin code: Kotlin reads
 * MirrorScreenApplication.Companion as the nested class, not as the static field.
 */
public final class AppContext {

   private AppContext() {
   }

   public static Context get() {
      return MirrorScreenApplication.Companion.getCONTEXT();
   }
}
