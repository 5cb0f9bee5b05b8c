/*
 * Runs the wallpaper list and detail screens against a local HTTP server whose replies stall until
 * the test opens a latch, so a download can be watched half done. JUnit builds a new instance for
 * each test, so every test gets its own server on a free port, its own latch and hit counter, and
 * a freshly paused Glide. The detail screen gets its wallpaper through the static
 * selectedWallpaper, which setScreen fills before building it. until polls the main looper under a
 * ten-second limit.
 */
package com.dalvarix.screencas.cxtpzs

import android.app.Activity
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.*
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dalvarix.screencas.cxtpzs.bean.WallPaperBean
import com.dalvarix.screencas.cxtpzs.wallpager.*
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.PermissionHelper
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class WallpaperTest {

    private val app = RuntimeEnvironment.getApplication()
    private val picture = app.resources.openRawResource(R.mipmap.iv_splash).readBytes()
    private val gate = CountDownLatch(1)
    private val hits = AtomicInteger()
    // /w.png: 100 bytes, the rest once the gate opens; else 404 then.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits.incrementAndGet()
            // Every request has been counted by now, including ones for missing paths.
            val ok = ex.requestURI.path == "/w.png"
            val body = ex.responseBody
            // For /w.png the full length is announced but only the first 100 bytes are sent and
            // flushed, so the client sees progress and then waits.
            if (ok) ex.sendResponseHeaders(200, picture.size.toLong()).also { body.write(picture, 0, 100); body.flush() }
            // Every reply, found or not, blocks here until gate opens; a 404 is sent only
            // afterwards, so a failing download also stays in progress until then.
            gate.await()
            if (ok) body.write(picture, 100, picture.size - 100) else ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        start()
    }

    init {
        // The list's host is unreachable: Glide keeps its requests.
        Glide.with(app).pauseAllRequests()
    }

    @After
    fun stop() {
        server.stop(0)
        Glide.tearDown()
    }

    private fun until(done: () -> Boolean) {
        // Fails the test once ten seconds of wall time pass without the condition holding.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Glide keeps its request in this view tag, so the tag's text naming the URL shows which
     * picture the view asked for, even while requests are paused.
     */
    private fun View.loads(url: String) = assertTrue("${getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)}".contains(url))

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun Activity.view(id: Int) = findViewById<View>(id)

    private fun Activity.click(id: Int) {
        // Under Robolectric this sleep advances the fake clock, so every tap comes a full second
        // after the one before.
        SystemClock.sleep(1000)
        view(id).performClick()
    }

    private fun list(type: String?): Pair<Activity, RecyclerView> {
        // The extra may be null, meaning no title was passed.
        val intent = Intent(app, WallpaperListActivity::class.java).putExtra("wallpaper_type", type)
        val activity = Robolectric.buildActivity(WallpaperListActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // An unknown title is shown as given, while a null one shows the default.
        assertEquals(type ?: "城市风光", activity.findViewById<TextView>(R.id.iv_wallpaper_list_title).text)
        return activity to activity.findViewById(R.id.rv_wallpaper_list)
    }

    private fun setScreen(path: String): Pair<Activity, String> {
        val url = "http://127.0.0.1:${server.address.port}$path"
        // The detail screen reads this static when it is built, so it has to be set first.
        WallpaperSetActivity.selectedWallpaper = WallPaperBean(1, 1, "", url, false)
        return Robolectric.buildActivity(WallpaperSetActivity::class.java).setup().get() to url
    }

    @Test
    fun listShowsTenPicturesOfTheTitleAndOpensOne() {
        // No title or an unknown one: 城市风光's pictures.
        for ((title, kind) in mapOf("城市风光" to "6CityScenery", "卡通动漫" to "5CartoonAnimation", "日月星辰" to "0SunMoonandStars",
                "花花世界" to "1HuahuaWorld", "几何抽象" to "2GeometricAbstraction", "摆件静物" to "3StillLife",
                "男神女神" to "4GodsGoddesses", null to "6CityScenery", "其他" to "6CityScenery")) {
            val (a, rows) = list(title)
            assertEquals(10, rows.adapter!!.itemCount)
            // The first two cells share a top edge, so the list places at least two per row.
            assertEquals(rows.getChildAt(0).top, rows.getChildAt(1).top)
            // The kind's leading digit is the bean's first field and the rest names the folder:
            // "5CartoonAnimation" gives field 5 and folder CartoonAnimation, and the third cell,
            // index 2, is picture 3.
            val url = "https://icon.example/wallpaper-20250401/" + kind.drop(1) + "/3.jpg"
            rows.getChildAt(2).apply { loads(url) }.performClick()
            val started = shadowOf(a).nextStartedActivity
            assertEquals(WallpaperSetActivity::class.java.name, started.component!!.className)
            // kind[0] - '0' turns the leading character into its number, e.g. '5' into 5.
            assertEquals(WallPaperBean(kind[0] - '0', 3, "", url, false), WallpaperSetActivity.selectedWallpaper)
            // The system recreates the page after the process was killed.
            WallpaperSetActivity.selectedWallpaper = null
            // With the static cleared the screen still loads the same URL, so the started intent
            // alone carries what it needs.
            Robolectric.buildActivity(WallpaperSetActivity::class.java, started).setup().get().view(R.id.iv_photo).loads(url)
            a.click(R.id.iv_wallpaper_list_back)
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun downloadSavesToGalleryThenSetsWallpaper() {
        val (a, url) = setScreen("/w.png")
        a.view(R.id.iv_photo).loads(url)
        // Setting before any download only shows a toast.
        a.click(R.id.tv_set)
        assertEquals("请下载后再来设置哦", toast())

        a.click(R.id.ll_tv_download)
        // The download asks for the storage permissions with request code 2.
        val asked = PermissionHelper.getStoragePermissions()
        assertEquals(2, shadowOf(a).lastRequestedPermission.requestCode)
        assertArrayEquals(asked, shadowOf(a).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(*asked)
        // The permissions are granted before the result is delivered, as they are on a device by
        // the time the callback runs.
        a.onRequestPermissionsResult(2, asked, intArrayOf(0))
        val percent = a.findViewById<TextView>(R.id.tv_load_percent)
        // The percentage leaves 0% once the first 100 bytes arrive, while the server holds back
        // the rest.
        until { percent.text != "0%" }
        // Mid-download the progress overlay shows, its back control is disabled and the back key
        // is consumed.
        assertTrue(a.view(R.id.ll_download).isShown)
        assertFalse(a.view(R.id.ll_back).isEnabled)
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        // Opening the gate sends the remaining bytes.
        gate.countDown()
        until { toast() == "保存成功" }
        assertEquals("100%", percent.text)
        assertFalse(a.view(R.id.ll_download).isShown)
        assertFalse(a.view(R.id.ll_tv_download).isShown)
        // Exactly one file lands in the public Pictures folder, it decodes 96 pixels wide, and the
        // last broadcast asks the media scanner to scan that file.
        val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()!!.single()
        assertEquals(96, BitmapFactory.decodeFile(saved.path).width)
        val scan = shadowOf(app).broadcastIntents.last()
        assertTrue(scan.filterEquals(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saved))))
        // A second tap reports the picture as already downloaded, and hits staying at 1 shows no
        // new request was made.
        a.click(R.id.ll_tv_download)
        assertEquals("已下载", toast())
        assertEquals(1, hits.get())

        // Setting shows its own overlay, then the screen finishes with a success toast, and the
        // system wallpaper decodes 96 pixels wide like the saved file.
        a.click(R.id.tv_set)
        assertTrue(a.view(R.id.ll_set).isShown)
        until { a.isFinishing }
        assertEquals("设置成功", toast())
        assertEquals(96, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!.width)
    }

    @Test
    fun downloadNeedsNetworkPermissionAndPicture() {
        val a = setScreen("/missing.png").first
        val net = app.getSystemService(ConnectivityManager::class.java)
        val online = net.activeNetworkInfo
        // With no active network the tap shows a toast and no permission is requested.
        shadowOf(net).setActiveNetworkInfo(null)
        a.click(R.id.ll_tv_download)
        assertEquals("网络连接异常！", toast())
        assertNull(shadowOf(a).lastRequestedPermission)

        shadowOf(net).setActiveNetworkInfo(online)
        a.click(R.id.ll_tv_download)
        val asked = shadowOf(a).lastRequestedPermission.requestedPermissions
        // A denied result starts nothing; the tap after granting starts the download, seen as the
        // back control turning disabled.
        a.onRequestPermissionsResult(2, asked, intArrayOf(-1))
        shadowOf(app).grantPermissions(*asked)
        a.click(R.id.ll_tv_download)
        until { !a.view(R.id.ll_back).isEnabled }
        // Opening the gate lets the server answer 404, after which the back control is enabled
        // again and the overlay is gone.
        gate.countDown()
        until { a.view(R.id.ll_back).isEnabled }
        assertFalse(a.view(R.id.ll_download).isShown)
        // The only toast in this test is the network one, so neither the denial nor the failed
        // download showed a toast.
        assertEquals(1, ShadowToast.shownToastCount())
        // Exactly one request reached the server.
        assertEquals(1, hits.get())
        a.click(R.id.ll_back)
        assertTrue(a.isFinishing)
    }
}
