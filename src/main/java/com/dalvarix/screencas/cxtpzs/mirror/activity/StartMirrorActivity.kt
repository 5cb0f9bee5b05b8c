/*
 * Shows a three-step guide to wireless screen mirroring and starts mirroring from its start
 * button, but only while the device's active network uses WiFi. Otherwise it shows a toast asking
 * the user to connect to WiFi. The back button closes the screen.
 */
package com.dalvarix.screencas.cxtpzs.mirror.activity

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import com.dalvarix.screencas.cxtpzs.R
import com.dalvarix.screencas.cxtpzs.base.BaseActivity
import com.dalvarix.screencas.cxtpzs.util.SpanUtils
import kotlinx.android.synthetic.main.activity_start_mirror.*
import unnamed.ClickHelper
import unnamed.MirrorHelper
import unnamed.StatusBarHelper
import unnamed.ToastHelper

class StartMirrorActivity : BaseActivity() {

    override fun setLayoutId(): Int {
        return R.layout.activity_start_mirror
    }

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarHelper.fitTopView(this, rl_top)
        StatusBarHelper.setLightMode(this, true)
        iv_back.setOnClickListener { finish() }
        ClickHelper.setOnClickListener(tv_start, object : ClickHelper.OnClickListener {
            override fun onClick() {
                // Mirroring needs the phone and the TV on the same WiFi network
                if (isWiFiConnected()) {
                    // The activity itself is passed as the context that mirroring is launched
                    // from.
                    MirrorHelper.startMirror(this@StartMirrorActivity)
                } else {
                    ToastHelper.show("请先连接wifi")
                }
            }

        })
    }

    /**
     * The WiFi check looks only at the active network's capabilities, so a phone that is joined to
     * WiFi while another network is active counts as not connected.
     */
    private fun isWiFiConnected(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // getNetworkCapabilities returns null when there is no active network, and the comparison
        // with true turns that null into false.
        return networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    override fun initData() {
        // In each guide line, setForegroundColor follows the append it colors, so only the quoted
        // key phrase uses the accent color.
        SpanUtils.with(tv1)
            .append("1. 请确保您的手机和电视连接到")
            .append("同一WiFi网络").setForegroundColor(Color.parseColor("#6586F5")).create()

        SpanUtils.with(tv2)
            .append("2. 在电视上启用")
            .append(" “Miracast Display” ").setForegroundColor(Color.parseColor("#6586F5"))
            .append("功能（您需要再设备上手动启动，请检查系统设置）。")
            .create()

        SpanUtils.with(tv3)
            .append("3. 点击")
            .append(" “开始屏幕镜像” ").setForegroundColor(Color.parseColor("#6586F5"))
            .append("以启用手机的无线显示功能。")
            .create()
    }
}
