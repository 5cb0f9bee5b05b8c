package com.dalvarix.screencas.cxtpzs.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.tencent.mmkv.MMKV;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import kotlin.Metadata;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.AdActivityManager;
import unnamed.ChannelUtils;
import unnamed.SdkSwitch;

@Metadata(d1 = "\u00004\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0003\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0006\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\n\u0018\0 \u001d2\u00020\u00012\u00020\u0002:\u0001\u001dB\u0005\u00a2\u0006\u0002\u0010\u0003J\u0012\u0010\b\u001a\u00020\t2\b\u0010\n\u001a\u0004\u0018\u00010\u000bH\u0014J\u0014\u0010\f\u001a\u0004\u0018\u00010\u00052\b\u0010\r\u001a\u0004\u0018\u00010\u000bH\u0002J\b\u0010\u000e\u001a\u00020\tH\u0002J\u0006\u0010\u000f\u001a\u00020\tJ\u001a\u0010\u0010\u001a\u00020\t2\u0006\u0010\u0011\u001a\u00020\u00122\b\u0010\u0013\u001a\u0004\u0018\u00010\u0014H\u0016J\u0010\u0010\u0015\u001a\u00020\t2\u0006\u0010\u0011\u001a\u00020\u0012H\u0016J\u0010\u0010\u0016\u001a\u00020\t2\u0006\u0010\u0011\u001a\u00020\u0012H\u0016J\u0010\u0010\u0017\u001a\u00020\t2\u0006\u0010\u0011\u001a\u00020\u0012H\u0016J\u0018\u0010\u0018\u001a\u00020\t2\u0006\u0010\u0011\u001a\u00020\u00122\u0006\u0010\u0019\u001a\u00020\u0014H\u0016J\u0010\u0010\u001a\u001a\u00020\t2\u0006\u0010\u0011\u001a\u00020\u0012H\u0016J\u0010\u0010\u001b\u001a\u00020\t2\u0006\u0010\u0011\u001a\u00020\u0012H\u0016J\b\u0010\u001c\u001a\u00020\tH\u0016R\u0014\u0010\u0004\u001a\u00020\u0005X\u0086D\u00a2\u0006\b\n\0\u001a\u0004\b\u0006\u0010\u0007\u00a8\u0006\u001e",
   d2 = {"Lcom/dalvarix/screencas/cxtpzs/app/MirrorScreenApplication;", "Landroid/app/Application;", "Landroid/app/Application$ActivityLifecycleCallbacks;", "()V", "PROCESSNAME", "", "getPROCESSNAME", "()Ljava/lang/String;", "attachBaseContext", "", "base", "Landroid/content/Context;", "getProcessName", "context", "initJLConfig", "initThridSdk", "onActivityCreated", "activity", "Landroid/app/Activity;", "savedInstanceState", "Landroid/os/Bundle;", "onActivityDestroyed", "onActivityPaused", "onActivityResumed", "onActivitySaveInstanceState", "outState", "onActivityStarted", "onActivityStopped", "onCreate", "Companion", "app_huaweisddRelease"},
   k = 1,
   mv = {1, 6, 0},
   xi = 48
)
public final class MirrorScreenApplication extends Application implements Application.ActivityLifecycleCallbacks {
   @NotNull
   public static final MirrorScreenApplication.Companion Companion = new MirrorScreenApplication.Companion(null);
   @NotNull
   public static final ReadWriteProperty<Object, Context> contextStore = Delegates.INSTANCE.notNull();
   @NotNull
   public final String PROCESSNAME = "com.dalvarix.screencas.cxtpzs";

   public static final ReadWriteProperty getContextDelegate() {
      return contextStore;
   }

   @NotNull
   public final String getPROCESSNAME() {
      return this.PROCESSNAME;
   }

   @Override
   public void onActivityResumed(@NotNull Activity activity) {
      String name = activity.getClass().getName();
      // Activities that belong to the bundled ad SDKs get extra handling
      if (name.startsWith("com.kwad.sdk")
              || name.startsWith("com.qq.e")
              || name.startsWith("com.baidu.mobads")
              || name.startsWith("com.bytedance.sdk")
              || name.startsWith("com.sigmob.sdk")
              || name.startsWith("com.anythink.expressad.reward.player")
      ) {
         AdActivityManager.getInstance().onAdActivityResumed(activity);
      }

   }

   @Override
   public void attachBaseContext(@Nullable Context base) {
      super.attachBaseContext(base);
      MultiDex.install(base);
   }

   @Override
   public void onActivityCreated(@NotNull Activity activity, @Nullable Bundle savedInstanceState) {
   }

   @Override
   public void onActivityStarted(@NotNull Activity activity) {
   }

   @Override
   public void onActivityPaused(@NotNull Activity activity) {
   }

   @Override
   public void onActivityStopped(@NotNull Activity activity) {
   }

   @Override
   public void onActivitySaveInstanceState(@NotNull Activity activity, @NotNull Bundle outState) {
   }

   @Override
   public void onActivityDestroyed(@NotNull Activity activity) {
   }

   private final void initJLConfig() {
   }

   public final void initThridSdk() {
      UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", ChannelUtils.getChannel(this));
      UMConfigure.init(this, "YOUR_UMENG_APP_KEY", ChannelUtils.getChannel(this), 1, "");
      MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
      UMConfigure.setProcessEvent(true);
      this.registerActivityLifecycleCallbacks(this);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      Companion.setCONTEXT(this.getApplicationContext());
      MMKV.initialize(this);
      if (Build.VERSION.SDK_INT >= 28) {
         String processName = this.getProcessName(this);
         // Each extra process needs its own WebView data directory
         if (!this.getPackageName().equals(processName)) {
            WebView.setDataDirectorySuffix(processName);
         }
      }

      // Only the main process initialises the SDKs
      if (TextUtils.equals(this.PROCESSNAME, this.getProcessName(this))) {
         this.initJLConfig();
         if (SdkSwitch.INSTANCE.isEnabled()) {
            this.initThridSdk();
         }

      }
   }

   private final String getProcessName(Context context) {
      String processName;
      String trimmed;
      try {
         BufferedReader reader = new BufferedReader(new FileReader(new File("/proc/self/cmdline")));
         CharSequence line = reader.readLine();
         reader.close();
         int startIndex = 0;
         int endIndex = line.length() - 1;

         // Trim whitespace and control characters (including the trailing NUL) from both ends
         boolean startFound = false;
         while (startIndex <= endIndex) {
            boolean match = line.charAt(startFound ? endIndex : startIndex) <= 32;
            if (!startFound) {
               if (!match) {
                  startFound = true;
               } else {
                  ++startIndex;
               }
            } else {
               if (!match) {
                  break;
               }

               --endIndex;
            }
         }

         trimmed = line.subSequence(startIndex, endIndex + 1).toString();
      } catch (Exception e) {
         e.printStackTrace();
         processName = null;
         return processName;
      }

      processName = trimmed;
      return processName;
   }

   public static final class Companion {
      public static final KProperty<Object>[] $$delegatedProperties = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(MirrorScreenApplication.Companion.class, "CONTEXT", "getCONTEXT()Landroid/content/Context;", 0))};

      public Companion() {
      }

      @NotNull
      public final Context getCONTEXT() {
         return (Context)MirrorScreenApplication.getContextDelegate().getValue(this, $$delegatedProperties[0]);
      }

      public final void setCONTEXT(@NotNull Context context) {
         MirrorScreenApplication.getContextDelegate().setValue(this, $$delegatedProperties[0], context);
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }
   }
}
