package com.dalvarix.screencas.cxtpzs.mirror.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.github.chrisbanes.photoview.PhotoView;
import com.dalvarix.screencas.cxtpzs.R;
import com.dalvarix.screencas.cxtpzs.base.BaseActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Metadata;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.StatusBarUtils;
import unnamed.StringUtils;

@Metadata(d1 = "\0 \n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\b\n\0\u0018\u00002\u00020\u0001B\u0005\u00a2\u0006\u0002\u0010\u0002J\b\u0010\u0003\u001a\u00020\u0004H\u0016J\u0012\u0010\u0005\u001a\u00020\u00042\b\u0010\u0006\u001a\u0004\u0018\u00010\u0007H\u0016J\b\u0010\b\u001a\u00020\tH\u0016\u00a8\u0006\n",
   d2 = {"Lcom/dalvarix/screencas/cxtpzs/mirror/activity/PictureDetailActivity;", "Lcom/dalvarix/screencas/cxtpzs/base/BaseActivity;", "()V", "initData", "", "initView", "savedInstanceState", "Landroid/os/Bundle;", "setLayoutId", "", "app_huaweisddRelease"},
   k = 1,
   mv = {1, 6, 0},
   xi = 48
)
public final class PictureDetailActivity extends BaseActivity {
   @NotNull
   public Map<Integer, View> views = new LinkedHashMap();

   @Override
   public int setLayoutId() {
      return R.layout.activity_picture_detail;
   }

   @Override
   public void initData() {
   }

   @Override
   public void initView(@Nullable Bundle savedInstanceState) {
      StatusBarUtils.INSTANCE.fitStatusBar(this, (RelativeLayout)this.findViewCached(R.id.rl_top));
      StatusBarUtils.INSTANCE.setStatusBarDarkText(this, false);
      ((ImageView)this.findViewCached(R.id.iv_back)).setOnClickListener((v)-> onBackClick(this, v));
      String url = null;
      Intent intent = this.getIntent();
      if (intent != null) {
         url = intent.getStringExtra("imageUrl");
      }

      if (!StringUtils.isEmpty(url)) {
         ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(this).load(url).placeholder(R.mipmap.iv_splash)).error(R.mipmap.iv_splash)).fitCenter())
                 .into((PhotoView)this.findViewCached(R.id.photo_view));
      }

      ((PhotoView)this.findViewCached(R.id.photo_view)).setScaleType(ImageView.ScaleType.FIT_XY);
      ((PhotoView)this.findViewCached(R.id.photo_view)).setMaximumScale(5.0F);
      ((PhotoView)this.findViewCached(R.id.photo_view)).setMinimumScale(0.5F);
      ((PhotoView)this.findViewCached(R.id.photo_view)).setMediumScale(2.0F);
      ((PhotoView)this.findViewCached(R.id.photo_view)).setZoomable(true);
   }

   public static final void onBackClick(PictureDetailActivity this$0, View it) {
      this$0.finish();
   }

   @Override
   public void clearViewCache() {
      this.views.clear();
   }

   @Override
   @Nullable
   public View findViewCached(int id) {
      View cached = this.views.get(id);
      View result = cached;
      if (cached == null) {
         cached = this.findViewById(id);
         View found = cached;
         if (cached == null) {
            cached = null;
         } else {
            this.views.put(id, cached);
            cached = found;
         }

         result = cached;
      }

      return result;
   }
}
