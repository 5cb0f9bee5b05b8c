/*
 * Shows a two-column grid of ten wallpapers for one category and opens the setting page for the
 * one tapped. initView reads the category from the "wallpaper_type" extra into wallpaperType, sets
 * the title and creates the adapter. initData fills that adapter from getWallpaperImage, so it
 * only gets data once initView has created it; otherwise the null check skips it. Views are looked
 * up through findCachedView, which keeps each findViewById result in viewCache.
 */
package com.dalvarix.screencas.cxtpzs.wallpager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvarix.screencas.cxtpzs.R;
import com.dalvarix.screencas.cxtpzs.base.BaseActivity;
import com.dalvarix.screencas.cxtpzs.bean.WallPaperBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import unnamed.StatusBarHelper;
import unnamed.WallpaperListAdapter;

public final class WallpaperListActivity extends BaseActivity {

    @Nullable
    public WallpaperListAdapter wallpaperListAdapter;
    /**
     * Category label that drives both the title text and which image set getWallpaperImage builds;
     * initView replaces it from the intent.
     */
    @NonNull
    public String wallpaperType = "城市风光";
    @NonNull
    public Map<Integer, View> viewCache=new LinkedHashMap<>();

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    @Nullable
    @Override
    public View findCachedView(int id) {
        // A miss falls back to findViewById and is stored only when a view is found, so an id with
        // no view is searched again on every call instead of being cached as null.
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

    private List<WallPaperBean> getWallpaperImage(){
        Pair<Integer, String> pair;
        // Any label that matches no case takes the default branch together with the first case, so
        // it gets that category's images.
        switch (wallpaperType){
            case "城市风光":
            default:
                pair=new Pair<>(6,"CityScenery");
                break;
            case "卡通动漫":
                pair=new Pair<>(5,"CartoonAnimation");
                break;
            case "日月星辰":
                pair=new Pair<>(0,"SunMoonandStars");
                break;
            case "花花世界":
                pair=new Pair<>(1,"HuahuaWorld");
                break;
            case "几何抽象":
                pair=new Pair<>(2,"GeometricAbstraction");
                break;
            case "摆件静物":
                pair=new Pair<>(3,"StillLife");
                break;
            case "男神女神":
                pair=new Pair<>(4,"GodsGoddesses");
                break;
        }
        // The first value becomes each bean's type and the second the folder segment of its URL;
        // for example, the default branch gives type 6 and segment CityScenery.
        int type=pair.getFirst();
        String titleKind=pair.getSecond();
        List<WallPaperBean> datas = new ArrayList<>(10);
        // Index runs from 1 to 10, producing exactly ten beans whose file names are 1.jpg through
        // 10.jpg.
        for (int index = 1; index < 11; index++) {
            datas.add(new WallPaperBean(type,index,"","https://icon.example/wallpaper-20250401/"+titleKind+"/"+index+".jpg",false));
        }
        return datas;
    }


    @Override
    public int setLayoutId() {
        return R.layout.act_wallpaper_list;
    }

    @Override
    public void initData() {
        if(wallpaperListAdapter!=null)
        wallpaperListAdapter.setData(getWallpaperImage());
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        StatusBarHelper.instance.applyTopInset(this, (RelativeLayout) findCachedView(R.id.rl_wallpaper_list_top));

        Intent intent=getIntent();
        // A missing extra falls back to the default category, so the switch in getWallpaperImage
        // always receives a label.
        wallpaperType=intent.getStringExtra("wallpaper_type")!=null?intent.getStringExtra("wallpaper_type"):"城市风光";

        TextView tvTitle = (TextView) findCachedView(R.id.iv_wallpaper_list_title);
        tvTitle.setText(wallpaperType);

        findCachedView(R.id.iv_wallpaper_list_back).setOnClickListener(v->{
            finish();
        });


        RecyclerView rvList=(RecyclerView) findCachedView(R.id.rv_wallpaper_list);
        // The span count of 2 puts two wallpapers in each row.
        if(rvList!=null)
            rvList.setLayoutManager(new GridLayoutManager(this, 2));

        wallpaperListAdapter=new WallpaperListAdapter();

        /* 点击壁纸进入设置页 */
        wallpaperListAdapter.setItemClickAction(new Function1<WallPaperBean, Unit>() {
            @Override
            public Unit invoke(WallPaperBean wallPaperBean) {
                // Passes the tapped bean to the setting page through its launcher, which stores it
                // in that page's static field and in the intent.
                WallpaperSetActivity.launcher.launch(WallpaperListActivity.this,wallPaperBean);
                return Unit.INSTANCE;
            }

        });

        // Looks up the same id as rvList, so this returns the cached view.
        RecyclerView rvListAdapter=(RecyclerView) findCachedView(R.id.rv_wallpaper_list);
        if(rvListAdapter!=null)
            rvListAdapter.setAdapter(wallpaperListAdapter);

    }

}
