/*
 * Starts the launcher, the home list, the mirroring guide and the help screen under Robolectric,
 * and checks what each shows and starts. The launcher is found through the manifest's launch
 * intent rather than named directly, so a change of launcher shows up here. activeTransport
 * rewrites the active network's capabilities so the mirror screen's Wi-Fi check can be steered.
 * The application object is both AppContext's value and the place UMConfigure is started from on
 * request.
 */
package com.dalvarix.screencas.cxtpzs

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.ListView
import android.widget.TextView
import com.dalvarix.screencas.cxtpzs.app.AppContext
import com.dalvarix.screencas.cxtpzs.app.MirrorScreenApplication
import com.dalvarix.screencas.cxtpzs.main.MainActivity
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

    private fun startLauncher(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun startMirror() = Robolectric.buildActivity(StartMirrorActivity::class.java).setup().get()

    /**
     * Replaces the active network's capabilities with a set holding just the given transport.
     */
    private fun activeTransport(transport: Int) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    @Test
    fun appStartsFromItsManifest() {
        val activity = startLauncher()
        // The application's startup has registered it with AppContext and created the mmkv folder
        // under filesDir.
        assertTrue(activity.window.decorView.isShown)
        assertSame(app, AppContext.get())
        assertTrue(File(app.filesDir, "mmkv").isDirectory)
        // Robolectric's process is not the app's main process, so the SDKs stay off until asked.
        assertFalse(UMConfigure.isInit)
        app.initThridSdk()
        assertTrue(UMConfigure.isInit)
        assertEquals("huawei", UMConfigure.channel)
        // Once an AdActivity has been resumed, starting the launcher again must leave
        // AdActivityManager still pointing at it.
        val ad = Robolectric.buildActivity(AdActivity::class.java).setup().get()
        startLauncher()
        assertSame(ad, AdActivityManager.getInstance().resumedActivity)
    }

    @Test
    fun homeStartsEachScreenWithItsExtras() {
        val home = startLauncher()
        val list = home.findViewById<ListView>(R.id.lv_entry)
        // Clicks every entry in list order and keeps the intent each one started.
        val started = (0 until list.count).map { list.performItemClick(null, it, 0); shadowOf(home).nextStartedActivity }
        // Each entry becomes its label, the started class's simple name and its extras' values
        // ordered by key, so several extras compare as one list.
        val shown = started.mapIndexed { i, intent -> "${list.adapter.getItem(i)} ${intent.component!!.className.substringAfterLast('.')} " +
            (intent.extras?.let { b -> b.keySet().sorted().map { b.get(it) } } ?: "") }
        // The seven wallpaper entries each pass their own label as their only extra.
        val walls = listOf("城市风光", "卡通动漫", "日月星辰", "花花世界", "几何抽象", "摆件静物", "男神女神").map { "$it WallpaperListActivity [$it]" }
        val record = "https://beian.miit.gov.cn/#/Integrated/recordQuery"
        // The three web entries pass a title and either a bundled page name or, for the last one,
        // a full web address.
        assertEquals(listOf("屏幕镜像 StartMirrorActivity ", "帮助 HelpActivity ", "视频 VideoAudioPhotoActivity [1]",
            "图片 VideoAudioPhotoActivity [2]", "音频 VideoAudioPhotoActivity [3]") + walls + listOf("隐私政策 WebActivity [隐私政策, privacy_agreement]",
            "用户协议 WebActivity [用户协议, user_agreement]", "ICP备案查询 WebActivity [ICP备案查询, $record]"), shown)
        // Entries 2 to 4 are the media screens, and their single extra is file_type: 1 for video,
        // 2 for photos and 3 for audio.
        assertEquals(listOf(1, 2, 3), started.subList(2, 5).map { it.extras!!.get("file_type") })
    }

    @Test
    fun stepsHighlightOnlyTheQuotedPhrases() {
        val activity = startMirror()
        // Each guide line colours exactly one span; for tv2 and tv3 it takes in the spaces and
        // curly quotes around the phrase.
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
        // On a cellular network the start button shows a toast.
        activeTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        startMirror().findViewById<TextView>(R.id.tv_start).performClick()
        assertEquals("请先连接wifi", ShadowToast.getTextOfLatestToast())

        // With Wi-Fi active the same button opens the system cast settings.
        activeTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val activity = startMirror()
        activity.findViewById<TextView>(R.id.tv_start).performClick()
        assertEquals(Settings.ACTION_CAST_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        activity.findViewById<android.view.View>(R.id.iv_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun helpFitsItsTopBarAndGoesBack() {
        val activity = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        // The height comes from the platform's own dimension, and the help screen's top bar must
        // be padded by exactly that much.
        val statusBar = app.resources.getDimensionPixelSize(app.resources.getIdentifier("status_bar_height", "dimen", "android"))
        assertTrue(statusBar > 0)
        assertEquals(statusBar, activity.findViewById<android.view.View>(R.id.rl_top).paddingTop)
        activity.findViewById<android.view.View>(R.id.iv_back).performClick()
        assertTrue(activity.isFinishing)
    }
}
