/*
 * Drives casting end to end under Robolectric. A TV device registered in the shared UPnP registry
 * plays the renderer, and the tests check what the screens, ScreenCastController and the local
 * file server make it do. Callbacks arrive on jupnp's threads, so results are collected into a
 * thread-safe list and polled by await, which also runs the main looper. Each test starts with the
 * TV registered and no device chosen. end stops the controller's server and clears the registry's
 * local devices.
 */
package com.dalvarix.screencas.cxtpzs

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.dalvarix.screencas.cxtpzs.mirror.activity.ConnectMirrorActivity
import com.dalvarix.screencas.cxtpzs.mirror.activity.VideoAudioPhotoActivity
import dlna.StandInTv
import java.io.File
import java.net.Socket
import java.net.URI
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.jupnp.model.meta.DeviceDetails
import org.jupnp.model.meta.ManufacturerDetails
import org.jupnp.model.meta.ModelDetails
import org.jupnp.support.contentdirectory.DIDLParser
import org.jupnp.support.model.TransportInfo
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.CastDeviceManager
import unnamed.ScreenCastController
import unnamed.ScreenCastController.*

@RunWith(RobolectricTestRunner::class)
class CastTest {
    private val upnp = CastDeviceManager.getUpnpService()
    // Registering here makes the TV visible to every screen. Clearing the choice keeps one test's
    // pick from reaching the next.
    private val tv = StandInTv(DeviceDetails("客厅电视")).also { upnp.registry.addDevice(it.device); CastDeviceManager.setDevice(null) }
    private val av get() = tv.transport
    private val url = "http://127.0.0.1:9/a.mp4"
    private val cast = ScreenCastController(upnp)
    // Thread-safe, because the callbacks write from other threads while the test thread reads.
    private val got = CopyOnWriteArrayList<String>()
    private val cb = object : PlaybackCallback {
        // Successes and errors land in the same list, and tests compare the message text.
        override fun onSuccess(message: String) { got += message }
        override fun onError(error: String) { got += error }
    }

    @After
    fun end() {
        // Stops the controller's file server, so a port used by one test is free for the next.
        cast.cleanup()
        upnp.registry.removeAllLocalDevices()
    }

    // Runs the main looper's clock on while jupnp's threads answer.
    private fun await(done: () -> Boolean) {
        // A 20-second limit; the loop fails by assertion once the limit passes.
        val end = System.nanoTime() + 20e9
        while (!done()) {
            assertTrue(System.nanoTime() < end)
            Thread.sleep(20)
            // Advancing the main looper by 200 ms per round lets posted UI work and delayed steps
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
    }

    private fun call(action: (PlaybackCallback) -> Unit): String {
        got.clear()
        action(cb)
        await { got.isNotEmpty() }
        return got[0]
    }

    // Casts url; once seen() holds, meanwhile() changes the TV before the controller looks again.
    private fun castTo(url: String, seen: () -> Boolean = { true }, meanwhile: () -> Unit = {}) = call {
        cast.castVideo(tv.device, url, "片", it)
        // meanwhile runs only after seen holds; call then returns the first callback message.
        await(seen)
        meanwhile()
    }

    private fun item() = DIDLParser().parse(av.currentURIMetaData).items[0]

    private fun port() = av.currentURI!!.substringAfterLast(':').substringBefore('/').toInt()

    // Opens a media screen of the given file_type unless one is passed in, then taps the cast
    // button of its first row.
    private fun tapCast(type: Int, screen: ActivityController<*> = Robolectric.buildActivity(VideoAudioPhotoActivity::class.java,
            Intent().putExtra("file_type", type)).setup()) = screen.also {
        val list = it.get().findViewById<RecyclerView>(R.id.recycler_view)
        await { list.childCount > 0 }
        list.getChildAt(0).findViewById<View>(R.id.tv_tp_btn).performClick()
    }

    @Test
    fun castButtonChoosesATvOrCastsTheRow() {
        // Each row is a file name and the DIDL class the TV should receive for it, in file_type
        // order from 1 to 3.
        val rows = listOf("v.mp4 videoItem", "p.jpg imageItem", "s.mp3 audioItem")
        val root = Environment.getExternalStorageDirectory()
        rows.forEach { File(root, it.substringBefore(' ')).writeText(it) }
        val first = tapCast(1)
        // With no device chosen, the cast button opens the device list instead of casting.
        assertEquals(ConnectMirrorActivity::class.java.name, shadowOf(first.get()).nextStartedActivity.component!!.className)
        CastDeviceManager.setDevice(tv.device)
        for (type in 1..3) {
            val screen = tapCast(type)
            await { ShadowToast.getTextOfLatestToast() == "正在投屏" }
            screen.pause().stop().destroy()
            assertTrue(av.currentURI!!.endsWith("/" + item().title))
            // For example, type 1 expects v.mp4 videoItem PLAYING, with object.item.videoItem cut
            // after its last dot.
            assertEquals(rows[type - 1] + " PLAYING", "${item().title} ${item().clazz.value.substringAfterLast('.')} ${av.currentTransportState}")
            ShadowToast.reset()
        }
        File(root, "v.mp4").delete()
        tapCast(1, first.pause().resume())
        await { ShadowToast.getTextOfLatestToast() == "设备目前离线状态，请保持设备在线再投屏" }
    }

    @Test
    fun aScreenKeepsOneFileServerAndStopsItWhenClosed() {
        File(Environment.getExternalStorageDirectory(), "s.mp3").writeText("s")
        CastDeviceManager.setDevice(tv.device)
        val screen = tapCast(3)
        await { ShadowToast.getTextOfLatestToast() == "正在投屏" }
        ShadowToast.reset()
        tapCast(3, screen)
        await { ShadowToast.getTextOfLatestToast() == "正在投屏" }
        // Counts the ports from 8080 to 8090 that accept a connection.
        val listening = { (8080..8090).count { runCatching { Socket("127.0.0.1", it).close() }.isSuccess } }
        // Two casts from one screen leave a single server listening.
        assertEquals(1, listening())
        screen.pause().stop().destroy()
        assertEquals(0, listening())
    }

    @Test
    fun listsRenderersAsTheyComeAndGoAndChoosesOne() {
        assertFalse(upnp.router.isEnabled)
        // Two screens listen at once, and each rebuilds its own list from the shared registry.
        val screens = (1..2).map { Robolectric.buildActivity(ConnectMirrorActivity::class.java).setup() }
        val (one, two) = screens.map { it.get() }
        val other = StandInTv(DeviceDetails("卧室电视")).also { upnp.registry.addDevice(it.device) }
        val list = one.findViewById<ListView>(R.id.lv_device)
        // The first refresh finds the TV registered before the screens opened; the second TV
        // arrives through deviceAdded.
        await { list.count == 2 }
        assertEquals(setOf("客厅电视", "卧室电视"), (0..1).map { list.adapter.getItem(it) }.toSet())
        two.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(two.isFinishing)
        assertNull(CastDeviceManager.getDevice())
        upnp.registry.removeDevice(tv.device)
        await { list.count == 1 }
        // After the removal, row 0 is the remaining TV, so tapping it picks other.
        list.performItemClick(null, 0, 0)
        assertSame(other.device, CastDeviceManager.getDevice())
        assertTrue(one.isFinishing)
        screens.forEach { it.destroy() }
    }

    @Test
    fun controllerDrivesTheRenderer() {
        assertEquals("播放成功", castTo(url))
        assertEquals(listOf(url, "PLAYING"), listOf(av.currentURI, av.currentTransportState))
        assertEquals("Playback paused", call { cast.pauseMedia(tv.device, it) })
        // The typed callbacks are adapted onto cb, so call can wait for them like the others.
        assertEquals("PAUSED_PLAYBACK", call { c -> cast.getTransportInfo(tv.device, object : TransportInfoCallback {
            override fun onTransportInfo(transportInfo: TransportInfo) = c.onSuccess(transportInfo.currentTransportState.name)
            override fun onError(error: String) = c.onError(error)
        }) })
        assertEquals("Playback started", call { cast.playMedia(tv.device, it) })
        assertEquals("Playback stopped STOPPED", call { cast.stopMedia(tv.device, it) } + " " + av.currentTransportState)
        assertEquals("Volume set to 33", call { cast.setVolume(tv.device, 33, it) })
        assertEquals("33", call { c -> cast.getVolume(tv.device, object : VolumeCallback {
            override fun onVolume(volume: Int) = c.onSuccess("$volume")
            override fun onError(error: String) = c.onError(error)
        }) })
        assertEquals(33L, tv.rendering.volume.value)
    }

    @Test
    fun localFilesAreServedOtherSchemesRefused() {
        val dir = RuntimeEnvironment.getApplication().filesDir
        val jpg = File(dir, "b.jpg").apply { writeText("jpg") }
        for (url in listOf(jpg.path, "file://" + jpg.path, File(dir, "my clip.mp4").apply { writeText("clip") }.path)) {
            castTo(url)
            val file = File(url.removePrefix("file://"))
            // URI throws on a raw space, so this also shows that my clip.mp4 is escaped in the
            // served address; path gives the name back decoded.
            assertTrue(port() in 8080..8090 && URI(av.currentURI).path == "/" + file.name)
            // Any path, here /, returns the file's content.
            assertEquals(file.readText(), URL("http://127.0.0.1:${port()}/").readText())
        }
        // HEAD answers carry no body, so the kept-alive connection serves the next request too.
        assertEquals(listOf("200 video/mp4 4", "200 video/mp4 4", "clip"), List(2) { call { c -> cast.testUrlAsync("http://127.0.0.1:${port()}/", object : UrlTestCallback {
            override fun onResult(responseCode: Int, contentType: String?, contentLength: Long) = c.onSuccess("$responseCode $contentType $contentLength")
            override fun onError(error: String) = c.onError(error)
        }) } } + URL("http://127.0.0.1:${port()}/").readText())
        val served = av.currentURI
        // A content URI, an FTP URL and a missing file are all refused with the prepare-failure
        // message.
        for (url in listOf("content://m/1", "ftp://h/a.mp4", File(dir, "gone.mp4").path)) {
            assertEquals("无法准备媒体文件: $url", castTo(url))
        }
        assertEquals(served, av.currentURI)
        cast.cleanup()
        assertTrue(runCatching { URL("http://127.0.0.1:${port()}/").readText() }.isFailure)
    }

    @Test
    fun metadataFollowsTheMediaType() {
        val expected = mapOf(
            "s.mp3" to "audioItem audio/mpeg MP3",
            "x.jpg" to "imageItem image/jpeg JPEG_LRG",
            "a.3gp" to "videoItem video/3gpp 01",
            "l.m3u8" to "videoItem application/vnd.apple.mpegurl *",
            "music/1" to "audioItem audio/mpeg MP3",
            "x" to "videoItem video/mp4 MP4_SD_AAC_MULT5")
        for ((path, meta) in expected) {
            // A null callback is allowed, so the test waits on the TV's URI instead.
            cast.castVideo(tv.device, "http://h/$path", "t", null)
            await { av.currentURI == "http://h/$path" }
            val info = item().firstResource.protocolInfo
            // For additionalInfo A=01;B=1, the part before ; is A=01 and the part after = is 01.
            // For *, substringAfter finds no = and keeps *.
            assertEquals(meta, "${item().clazz.value.substringAfterLast('.')} ${info.contentFormat} ${info.additionalInfo.substringBefore(';').substringAfter('=')}")
        }
    }

    @Test
    fun playIsSentOnlyWhenNeededAndChecked() {
        av.currentTransportState = "PLAYING"
        assertEquals("Media is already playing", castTo(url))
        av.currentTransportState = "PAUSED_PLAYBACK"
        assertEquals("播放成功", castTo(url))
        // The TV plays, then stops (it could not fetch the media); it loses the media before Play; it keeps loading.
        av.currentTransportState = "STOPPED"
        assertEquals("播放失败：设备无法播放此媒体格式或无法访问媒体地址",
            castTo(url, { av.currentTransportState == "PLAYING" }) { av.currentTransportState = "STOPPED" })
        av.currentURI = null
        assertTrue(castTo(url, { av.currentURI != null }) { av.currentURI = null }.startsWith("播放失败，已重试 3 次"))
        assertEquals("播放失败：设备长时间处于加载状态",
            castTo(url, { av.currentTransportState == "PLAYING" }) { av.currentTransportState = "TRANSITIONING" })
    }

    @Test
    fun deviceNameFallsBack() {
        fun d(name: String?, model: String) = DeviceDetails(name, ManufacturerDetails("M"), ModelDetails(model))
        // The cases are a friendly name, an empty one, a null one with an empty model, and details
        // with nothing else.
        val details = listOf(d("F", "X"), d("", "X"), d(null, ""), DeviceDetails(null as String?))
        // Empty or null names fall through to the model, then the manufacturer, then Unknown
        // Device.
        assertEquals(listOf("F", "X", "M", "Unknown Device"), details.map { cast.getDeviceName(StandInTv(it).device) })
    }
}
