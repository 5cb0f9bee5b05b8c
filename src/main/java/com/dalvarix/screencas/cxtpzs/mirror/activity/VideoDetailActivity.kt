/*
 * Plays one video with the platform's MediaController controls. The starting Intent supplies the
 * path in videoUrl and the heading in title.
 */
package com.dalvarix.screencas.cxtpzs.mirror.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.MediaController
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import com.dalvarix.screencas.cxtpzs.R
import com.dalvarix.screencas.cxtpzs.base.BaseActivity
import unnamed.StatusBarUtils

/** Plays the video at the videoUrl extra, under its title. */
class VideoDetailActivity : BaseActivity() {

    override fun setLayoutId(): Int {
        return R.layout.activity_video_detail
    }

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtils.setTitleBar(this, findViewById<RelativeLayout>(R.id.rl_top))
        StatusBarUtils.setStatusBarMode(this, true)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra("title")
    }

    override fun initData() {
        val videoView = findViewById<VideoView>(R.id.video_view)
        // The controller gives play, pause and seek controls when the video is touched.
        videoView.setMediaController(MediaController(this))
        videoView.setVideoPath(intent.getStringExtra("videoUrl"))
        // start() only records that playback is wanted; the VideoView begins once the media has
        // been prepared.
        videoView.start()
    }
}
