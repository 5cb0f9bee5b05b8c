/*
 * Previews one wallpaper and offers two actions: saving it to the gallery and applying it as the
 * system wallpaper. The chosen WallPaperBean arrives through Companion.launch and is kept in the
 * static selectedWallpaper, and every action reads its URL from there. Downloading goes through
 * DownloadUtils callbacks that show and hide a progress overlay. Applying needs a finished
 * download and calls WallpaperManager.setBitmap on a worker thread, then reports the result
 * through refreshCode. While either job runs, the back view ll_back is disabled, and that enabled
 * flag serves as the busy lock that both click handlers and the hardware back key check.
 */
package com.dalvarix.screencas.cxtpzs.wallpager;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalvarix.screencas.cxtpzs.R;
import com.dalvarix.screencas.cxtpzs.base.BaseActivity;
import com.dalvarix.screencas.cxtpzs.bean.WallPaperBean;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import me.jessyan.autosize.utils.LogUtils;

import unnamed.ClickHelper;
import unnamed.DownloadListener;
import unnamed.DownloadTask;
import unnamed.DownloadUtils;
import unnamed.ImageLoader;
import unnamed.ImageLoaderNetwork;
import unnamed.ImageSaveUtils;
import unnamed.PermissionHelper;
import unnamed.StatusBarHelper;
import unnamed.ToastUtils;

/**
 * 壁纸快速设置 ac，可以下载壁纸到相册，与设置为壁纸
 * */
public final class WallpaperSetActivity extends BaseActivity {
    /**
     * 启动器
     */
    public static final class Companion {
        public Companion() {
        }

        public  void launch(@NonNull  Context context, @NonNull  WallPaperBean wallPaperBean){
            Intent intent=new Intent(context,WallpaperSetActivity.class);
            // The selection goes through a static field and the intent. A page that the system
            // recreates after the process was killed takes it back from the intent.
            WallpaperSetActivity.selectedWallpaper = wallPaperBean;
            intent.putExtra("wallpaper", wallPaperBean);
            context.startActivity(intent);

        }

    }
    @NonNull
    public static final Companion launcher=new Companion();

    /** 当前传递过来的内容 */
    @Nullable
    public static WallPaperBean selectedWallpaper;

    @NonNull
    public Map<Integer, View> viewCache=new LinkedHashMap<>();

    @Override
    public int setLayoutId() {
        return  R.layout.ac_wallpaper_set;
    }

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    @Nullable
    @Override
    public View findCachedView(int id) {
        Map<Integer, View> cache = viewCache;
        View view = cache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                cache.put(id, view);
            }
        }
        return view;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        StatusBarHelper.instance.applyTopInset(this, (RelativeLayout) findCachedView(R.id.rl_video_top));

        //设置状态栏样式
        StatusBarHelper.instance.setLightStatusBar(this, false);

        findCachedView(R.id.ll_back).setOnClickListener(v->{
            finish();
        });

        // When the intent carries the bean, it replaces whatever the static field held.
        if(getIntent().hasExtra("wallpaper")){
            selectedWallpaper=(WallPaperBean) getIntent().getSerializableExtra("wallpaper");
        }
        if(selectedWallpaper!=null){
            String url=selectedWallpaper.getUrl();
            if(url!=null){
                ImageLoader.with().load(url)
                        .asBitmap()
                        .centerCrop()
                        .into((ImageView) findCachedView(R.id.iv_photo));
            }
        }
        //设置下载点击事件
        ClickHelper.instance.setSafeClickListener(findCachedView(R.id.ll_tv_download), new ClickHelper.SafeClickListener() {
            @Override
            public void onClick() {
                // A disabled back view means a download or wallpaper set is still running, so the
                // tap is ignored until it finishes.
                if(findCachedView(R.id.ll_back).isEnabled()) {
                    checkAndRequestPermission();
                }
            }
        });
        //设置设置点击事件
        ClickHelper.instance.setSafeClickListener(findCachedView(R.id.tv_set), new ClickHelper.SafeClickListener() {
            @Override
            public void onClick() {
                if(findCachedView(R.id.ll_back).isEnabled()) {
                    setWallpapers();
                }
            }
        });

        // Hides the download button at once if this URL already has a local file.
        refreshUI();

    }

    /** 检查并请求权限 */
    @SuppressLint("CheckResult")
    private void checkAndRequestPermission() {

        // When offline, it stops with a toast before any permission request is made.
        if(!ImageLoaderNetwork.isConnected()){
            Toast.makeText(this,"网络连接异常！", Toast.LENGTH_LONG).show();
            return ;
        }

        // download() is started only from this callback, never directly.
        PermissionHelper.requestPermissions(this, PermissionHelper.getStoragePermissions(), 2, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                download();
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    public void initData() {

    }

    /** 下载 壁纸到相册 */
    private void download() {
        String url=selectedWallpaper==null?null: selectedWallpaper.getUrl();
        if(url==null)return;
        // A URL that already has a local file is not fetched again.
        if (DownloadUtils.isDownloaded(url)) {
            //已下载过，提示
            ToastUtils.show("已下载");
        } else {
            //开始下载
            DownloadUtils.startDownload(url, new DownloadListener() {
                @Override
                public void onPrepare(@Nullable DownloadTask task) {
                    //下载准备就绪时回调
                    LogUtils.d("download onPrepare");

                }

                @Override
                public void onStart(@Nullable DownloadTask task) {
                    LogUtils.d("download onStart");

                    //下载开始时回调
                    updateDownloadUI(true);

                }

                @Override
                public void onDownloading(@Nullable DownloadTask task) {
                    LogUtils.d("download onDownloading");

                    //正在下载时回调
                    runOnUiThread(()->{
                        findCachedView(R.id.ll_back).setEnabled(false);
                        ((TextView)findCachedView(R.id.tv_load_percent)).setText((task==null?0:(int) task.getProgress())+"%");


                    });


                }

                @Override
                public void onPause(@Nullable DownloadTask task) {
                    LogUtils.d("download onPause");

                    //下载暂停时回调
                    updateDownloadUI(false);

                }

                @Override
                public void onCancel(@Nullable DownloadTask task) {
                    LogUtils.d("download onCancel");

                    //下载取消时回调
                    updateDownloadUI(false);

                }

                @Override
                public void onError(@Nullable DownloadTask task, int error) {
                    LogUtils.d("download onError");

                    //下载错误时回调
                    runOnUiThread(()->{
                        // Re-enabling the back view releases the busy lock, so the user can leave
                        // or tap download again.
                        if(!ImageLoaderNetwork.isConnected()){
                            ToastUtils.showError("网络连接异常！");
                        }
                        findCachedView(R.id.ll_back).setEnabled(true);
                        findCachedView(R.id.ll_download).setVisibility(View.GONE);

                    });
                }

                @Override
                public void onCompleted(@Nullable DownloadTask task) {
                    LogUtils.d("download onCompleted");

                    //下载完成时回调
                    runOnUiThread(()->{
                        findCachedView(R.id.ll_back).setEnabled(true);
                        findCachedView(R.id.ll_download).setVisibility(View.GONE);

                        String absolutePathImage = ImageSaveUtils.saveToGallery(BitmapFactory.decodeFile(DownloadUtils.getLocalPath(url)),WallpaperSetActivity.this);
// 发送广播通知系统扫描新图片
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.parse("file://" + absolutePathImage);
                        mediaScanIntent.setData(contentUri);
                        sendBroadcast(mediaScanIntent);
                        ToastUtils.show("保存成功");
                        // The download button now hides, because the file exists locally.
                        refreshUI();

                    });
                }

                @Override
                public void onAlreadyDownload() {
                    LogUtils.d("download onAlreadyDownload");

                    //已经下载过时回调
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull  KeyEvent event) {
        // While busy, the back key is consumed, so the page cannot be closed in the middle of a
        // download or a wallpaper set.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            if(!findCachedView(R.id.ll_back).isEnabled())return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 根据设置结果刷新界面
     * */
    private void refreshCode(int code) {
        // Called from the worker thread, so the views are changed on the UI thread. Code 0 means
        // setBitmap returned without throwing, and the page closes. Any other code keeps the page
        // open so the user can try again.
        runOnUiThread(()->{
            findCachedView(R.id.ll_back).setEnabled(true);
            findCachedView(R.id.ll_set).setVisibility(View.GONE);
            if(code==0){
                ToastUtils.show("设置成功");
                finish();
            }else {
                ToastUtils.show("设置失败");

            }

        });
    }

    /** 更新页面 */
    private void refreshUI() {
        String url=selectedWallpaper==null?null: selectedWallpaper.getUrl();
        if(url==null)return;
        // The button is GONE when a local copy exists and VISIBLE otherwise.
        findCachedView(R.id.ll_tv_download).setVisibility(DownloadUtils.isDownloaded(url)?View.GONE:View.VISIBLE);


    }

    /**
     * 开始设置壁纸
     */
    private void setWallpapers() {
        String url=selectedWallpaper==null?null: selectedWallpaper.getUrl();
        if(url==null)return;
        // Only the locally stored file is applied; the remote URL is never handed to
        // WallpaperManager.
        if (DownloadUtils.isDownloaded(url)) {
            //已经下载了
            WallpaperManager wallManager = WallpaperManager.getInstance(this);
            findCachedView(R.id.ll_back).setEnabled(false);
            findCachedView(R.id.ll_set).setVisibility(View.VISIBLE);
            // Decoding and setBitmap run on a new thread so the main thread stays free. Any
            // exception is reported as code 1, and the lock set just above is released only
            // through refreshCode.
            new Thread(() -> {
                try {
                    wallManager.setBitmap(BitmapFactory.decodeFile(DownloadUtils.getLocalPath(url)));
                    refreshCode(0);

                } catch (Exception e) {
                    refreshCode(1);

                }
            }).start();




        } else {
            //未下载，提示先下载
            ToastUtils.show("请下载后再来设置哦");

        }



    }


    /**
     * 更新下载状态的UI
     *
     */
    private void updateDownloadUI(boolean isDownloading) {
        runOnUiThread(()->{
            // The busy state locks back navigation and shows the progress overlay; the idle state
            // reverses both.
            findCachedView(R.id.ll_back).setEnabled(!isDownloading);
            findCachedView(R.id.ll_download).setVisibility(isDownloading?View.VISIBLE:View.GONE);

        });
    }

}
