/*
 * Builds the home menu. Each entry pairs a label with an Intent for the screen it opens, and the
 * list shows the labels in the order they were added. A tap starts the Intent at the same
 * position. Entries for media kinds, wallpaper categories and web pages carry the extras their
 * screens read.
 */
package com.dalvarix.screencas.cxtpzs.main

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.dalvarix.screencas.cxtpzs.R
import com.dalvarix.screencas.cxtpzs.base.BaseActivity
import com.dalvarix.screencas.cxtpzs.mirror.activity.HelpActivity
import com.dalvarix.screencas.cxtpzs.mirror.activity.StartMirrorActivity
import com.dalvarix.screencas.cxtpzs.mirror.activity.VideoAudioPhotoActivity
import com.dalvarix.screencas.cxtpzs.wallpager.WallpaperListActivity
import com.dalvarix.screencas.cxtpzs.wb.WebActivity
import unnamed.StatusBarUtils

/**
 * 首页: one entry for each screen, started with the extras that screen reads.
 */
class MainActivity : BaseActivity() {

    /**
     * Kept in step with the adapter: row n shows entries[n].first. Entries must therefore all be
     * added in initData before the adapter is built.
     */
    private val entries = mutableListOf<Pair<String, Intent>>()

    override fun setLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtils.setTitleBar(this, findViewById(R.id.rl_top))
        StatusBarUtils.setStatusBarMode(this, true)
    }

    override fun initData() {
        entry("屏幕镜像", StartMirrorActivity::class.java)
        entry("帮助", HelpActivity::class.java)
        // file_type is the index plus one: 视频 gives 1, 图片 2 and 音频 3.
        listOf("视频", "图片", "音频").forEachIndexed { index, label ->
            entry(label, VideoAudioPhotoActivity::class.java).putExtra("file_type", index + 1)
        }
        for (type in listOf("城市风光", "卡通动漫", "日月星辰", "花花世界", "几何抽象", "摆件静物", "男神女神")) {
            entry(type, WallpaperListActivity::class.java).putExtra("wallpaper_type", type)
        }
        // The first two pages pass a short key rather than a web address as url; the third passes
        // a full address.
        val pages = listOf("隐私政策" to "privacy_agreement", "用户协议" to "user_agreement",
            "ICP备案查询" to "https://beian.miit.gov.cn/#/Integrated/recordQuery")
        for ((title, url) in pages) {
            entry(title, WebActivity::class.java).putExtra("url", url).putExtra("title", title)
        }
        val list = findViewById<ListView>(R.id.lv_entry)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, entries.map { it.first })
        list.setOnItemClickListener { _, _, position, _ -> startActivity(entries[position].second) }
    }

    private fun entry(label: String, screen: Class<*>): Intent {
        // The Intent is stored before it is returned, so extras put on the returned Intent reach
        // the stored entry.
        return Intent(this, screen).also { entries += label to it }
    }
}
