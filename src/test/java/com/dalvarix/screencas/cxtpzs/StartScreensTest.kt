package com.dalvarix.screencas.cxtpzs

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.dalvarix.screencas.cxtpzs.app.AppContext
import com.dalvarix.screencas.cxtpzs.app.MirrorScreenApplication
import com.dalvarix.screencas.cxtpzs.mirror.activity.HelpActivity
import com.dalvarix.screencas.cxtpzs.mirror.activity.StartMirrorActivity
import com.qq.e.AdActivity
import com.umeng.commonsdk.UMConfigure
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import unnamed.AdActivityManager

@RunWith(RobolectricTestRunner::class)
class StartScreensTest {

    private val app = RuntimeEnvironment.getApplication() as MirrorScreenApplication

    private fun startLauncher(): StartMirrorActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(StartMirrorActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(StartMirrorActivity::class.java, intent).setup().get()
    }

    private fun activeTransport(transport: Int) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    @Test
    fun appStartsFromItsManifest() {
        val activity = startLauncher()
        assertTrue(activity.window.decorView.isShown)
        assertSame(app, AppContext.get())
        assertTrue(File(app.filesDir, "mmkv").isDirectory)
        // Robolectric's process is not the app's main process, so the SDKs stay off until asked.
        assertFalse(UMConfigure.isInit)
        app.initThridSdk()
        assertTrue(UMConfigure.isInit)
        assertEquals("huawei", UMConfigure.channel)
        val ad = Robolectric.buildActivity(AdActivity::class.java).setup().get()
        startLauncher()
        assertSame(ad, AdActivityManager.getInstance().resumedActivity)
    }

    @Test
    fun stepsHighlightOnlyTheQuotedPhrases() {
        val activity = startLauncher()
        val expected = mapOf(R.id.tv1 to "同一WiFi网络", R.id.tv2 to " “Miracast Display” ", R.id.tv3 to " “开始屏幕镜像” ")
        for ((id, phrase) in expected) {
            val text = activity.findViewById<TextView>(id).text as Spanned
            val spans = text.getSpans(0, text.length, ForegroundColorSpan::class.java)
            assertEquals(1, spans.size)
            assertEquals(Color.parseColor("#6586F5"), spans[0].foregroundColor)
            assertEquals(phrase, text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString())
        }
    }

    @Test
    fun startOpensCastSettingsOnWifiOnly() {
        activeTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        startLauncher().findViewById<TextView>(R.id.tv_start).performClick()
        assertEquals("请先连接wifi", ShadowToast.getTextOfLatestToast())

        activeTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val activity = startLauncher()
        activity.findViewById<TextView>(R.id.tv_start).performClick()
        assertEquals(Settings.ACTION_CAST_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        activity.findViewById<android.view.View>(R.id.iv_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun helpFitsItsTopBarAndGoesBack() {
        val activity = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        val statusBar = app.resources.getDimensionPixelSize(app.resources.getIdentifier("status_bar_height", "dimen", "android"))
        assertTrue(statusBar > 0)
        assertEquals(statusBar, activity.findViewById<android.view.View>(R.id.rl_top).paddingTop)
        activity.findViewById<android.view.View>(R.id.iv_back).performClick()
        assertTrue(activity.isFinishing)
    }
}
