package com.dalvarix.screencas.cxtpzs

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.dalvarix.screencas.cxtpzs.api.AgreementBean
import com.dalvarix.screencas.cxtpzs.api.AgreementServer
import com.dalvarix.screencas.cxtpzs.utils.SpUtils
import com.dalvarix.screencas.cxtpzs.wb.WebActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebTest {

    private val privacy = "http://127.0.0.1/privacy.html"
    private val user = "http://127.0.0.1/user.html"
    /**
     * Set by serve and stopped only in reset, so a test that serves twice must stop the first
     * server itself.
     */
    private var server: AgreementServer? = null

    @Before
    @After
    fun reset() {
        RuntimeEnvironment.getApplication().getSharedPreferences("mirror_screen", Context.MODE_PRIVATE).edit().clear().commit()
        System.clearProperty("api.base.url")
        server?.stop()
    }

    private fun serve(code: Int, vararg agreements: AgreementBean) {
        // Port 0 picks a free port, so baseUrl is only valid after start().
        server = AgreementServer(agreements.toList(), code).apply { start() }
        System.setProperty("api.base.url", server!!.baseUrl)
    }

    private fun open(url: String?, title: String? = null): WebActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)
        // A null argument leaves the extra out entirely rather than storing null.
        url?.let { intent.putExtra("url", it) }
        title?.let { intent.putExtra("title", it) }
        return Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
    }

    private fun url(activity: WebActivity) = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    /** The URL the page loads after the fetch (IO thread, then the main looper). */
    private fun fetched(activity: WebActivity): String? {
        // A 10 s cap keeps a broken fetch from hanging the run; on timeout the null URL fails the
        // assertion.
        val end = System.currentTimeMillis() + 10000
        while (url(activity) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return url(activity)
    }

    @Test
    fun agreementPagesLoadStoredOrFetched() {
        serve(200, AgreementBean(1, privacy), AgreementBean(2, user))
        assertEquals(privacy, fetched(open("privacy_agreement", "隐私协议")))
        // With the server down, the user page can only come from what the first fetch stored, and
        // it loads without polling.
        server!!.stop()
        assertEquals(user, url(open("user_agreement")))
        val record = "https://beian.miit.gov.cn/#/Integrated/recordQuery"
        assertEquals(record, url(open(record)))
        assertEquals("https://error/", url(open("other")))
        val activity = open(null)
        assertEquals("https://error/", url(activity))
        activity.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(activity.isFinishing)
        val back = open("user_agreement")
        back.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(back.isFinishing)
    }

    @Test
    fun fetchedListIsStoredByType() {
        // Even out of order and with an unknown type 3, both known types are stored from one
        // fetch.
        serve(200, AgreementBean(2, user), AgreementBean(3, "http://127.0.0.1/other"), AgreementBean(1, privacy))
        assertEquals(user, fetched(open("user_agreement")))
        assertEquals(privacy, SpUtils.getString("privacy_agreement"))
        assertEquals(user, SpUtils.getString("user_agreement"))
    }

    @Test
    fun failedOrEmptyFetchStoresNothingAndLoadsTheErrorPage() {
        serve(500, AgreementBean(1, privacy))
        // The HTTP status stays 200; only the body's code is 500, which the activity treats as a
        // failure.
        assertEquals("https://error/", fetched(open("privacy_agreement")))
        assertNull(SpUtils.getString("privacy_agreement"))
        server!!.stop()
        serve(200)
        assertEquals("https://error/", fetched(open("user_agreement")))
        server!!.stop()
        // The property still points at the stopped port, so the connection fails.
        assertEquals("https://error/", fetched(open("privacy_agreement")))
        assertNull(SpUtils.getString("user_agreement"))
    }

    @Test
    fun titleIsTheExtraElseThePages() {
        for ((extra, shown) in listOf("用户协议" to "用户协议", null to "Page")) {
            val activity = open("other", extra)
            val webView = activity.findViewById<WebView>(R.id.webView)
            // Invoked by hand because the shadow WebView loads no page and reports no title.
            shadowOf(webView).webChromeClient.onReceivedTitle(webView, "Page")
            assertEquals(shown, activity.findViewById<TextView>(R.id.tv_title).text.toString())
        }
    }
}
