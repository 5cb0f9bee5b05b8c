package com.dalvarix.screencas.cxtpzs.wb

import android.annotation.SuppressLint
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dalvarix.screencas.cxtpzs.R
import com.dalvarix.screencas.cxtpzs.api.ApiService
import com.dalvarix.screencas.cxtpzs.base.BaseActivity
import com.dalvarix.screencas.cxtpzs.net.RetrofitManager
import com.dalvarix.screencas.cxtpzs.utils.SpUtils
import com.dalvarix.screencas.cxtpzs.utils.StatusBarUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WebActivity : BaseActivity() {
    private var mType:Int = 0
    /**
     * Holds either an agreement key or a full address; it stays null when the intent has no extras
     * and is empty when the "url" extra is missing.
     */
    private var mUrl:String? = null
    private var mInitTitle:String? = null

    /**
     * Cancelling on every certificate error makes such pages fail to load instead of continuing
     * past the error.
     */
    private class SslErrorWebViewClient : WebViewClient() {
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, e: SslError?) {
            // 证书错误时终止加载
            handler?.cancel()
        }
    }

    // 集中处理webchrome相关方法
    private val webChomrClient: WebChromeClient = object : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            val initTitle = mInitTitle
            val tvTitle = findViewById<TextView>(R.id.tv_title)
            // A non-empty title passed by the caller always wins, so the page title only shows
            // when the "title" extra is empty or absent.
            tvTitle.text = if (initTitle.isNullOrEmpty()) {
                title
            } else {
                initTitle
            }
        }
    }

    // 集中处理webview相关方法
    private val webClien: WebViewClient = SslErrorWebViewClient()

    /**
     * Both agreement URLs are cached from one response, so opening either page also fills the
     * cache for the other.
     */
    private fun getAgreementList() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = RetrofitManager.instance.create(1, ApiService::class.java)
                val response = api.getAgreement()
                val list = response.data
                if (response.code == 200 && list != null){
                    for(data in list){
                        // Type 1 maps to the privacy key and type 2 to the user key; other types
                        // and null entries are skipped.
                        if (data?.protocolType == 1){
                            SpUtils.put("privacy_agreement",data.protocolUrl)
                        }
                        if (data?.protocolType == 2){
                            SpUtils.put("user_agreement",data.protocolUrl)
                        }
                    }
                }
            }catch (_:Exception){}

            runOnUiThread { loadWebView() }
        }
    }

    @SuppressLint("JavascriptInterface")
    private fun initWebView() {
        // This runs before any load, so the clients and settings apply to the first page. No-cache
        // mode, together with clearing the cache, form data, history and cookies, makes each
        // opening start without stored web state.
        val webSettings = findViewById<WebView>(R.id.webView).settings
        webSettings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).webViewClient = getWebClien()
        findViewById<WebView>(R.id.webView).webChromeClient = getWebChomrClient()
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        findViewById<WebView>(R.id.webView).clearCache(true)
        findViewById<WebView>(R.id.webView).clearFormData()
        findViewById<WebView>(R.id.webView).clearHistory()
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        webSettings.setSupportZoom(true)
        webSettings.useWideViewPort = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.displayZoomControls = true
        webSettings.defaultFontSize = 12
    }

    private fun loadWebView() {
        when(mUrl){
            "privacy_agreement" ->{
                val agreement = SpUtils.getString("privacy_agreement")
                if (agreement.isNullOrEmpty()){
                    findViewById<WebView>(R.id.webView)?.loadUrl("https://error/")
                }else{
                    findViewById<WebView>(R.id.webView)?.loadUrl(SpUtils.getString("privacy_agreement"))
                }
            }
            "user_agreement" ->{
                val agreement = SpUtils.getString("user_agreement")
                if (agreement.isNullOrEmpty()){
                    findViewById<WebView>(R.id.webView)?.loadUrl("https://error/")
                }else{
                    findViewById<WebView>(R.id.webView)?.loadUrl(SpUtils.getString("user_agreement"))
                }
            }
            else -> {
                findViewById<WebView>(R.id.webView)?.loadUrl("https://error/")
            }
        }
    }

    override fun setLayoutId(): Int {
        return R.layout.ac_web
    }

    override fun initView(savedInstanceState: Bundle?) {
        val rlTop = findViewById<RelativeLayout>(R.id.rl_top)
        StatusBarUtils.setup(this,rlTop)

        // getBundleExtras must fill mUrl before initViewsAndEvents reads it. Without extras mUrl
        // stays null and falls to the else branch.
        initWebView()
        intent.extras?.let {
            getBundleExtras(it)
        }
        initViewsAndEvents()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    override fun initData() {
    }

    fun getBundleExtras(extras: Bundle) {
        mUrl = extras.getString("url", "")
        mInitTitle = extras.getString("title", "")

        mType = extras.getInt("type", 0)
    }


    fun getWebChomrClient(): WebChromeClient {
        return webChomrClient
    }


    /**
     * For an agreement key the page loads from the cache when it is present, and otherwise through
     * getAgreementList and then loadWebView.
     */
    fun initViewsAndEvents() {
        when(mUrl){
            "privacy_agreement" ->{
                val agreement = SpUtils.getString("privacy_agreement")
                if (agreement.isNullOrEmpty()){
                    getAgreementList()
                }else{
                    findViewById<WebView>(R.id.webView)?.loadUrl(SpUtils.getString("privacy_agreement"))
                }
            }
            "user_agreement" ->{
                val agreement = SpUtils.getString("user_agreement")
                if (agreement.isNullOrEmpty()){
                    getAgreementList()
                }else{
                    findViewById<WebView>(R.id.webView)?.loadUrl(SpUtils.getString("user_agreement"))
                }
            }
            "https://beian.miit.gov.cn/#/Integrated/recordQuery" ->{
                // mUrl cannot be null here because it just matched a string literal.
                findViewById<WebView>(R.id.webView)?.loadUrl(mUrl!!)
            }
            else -> {
                findViewById<WebView>(R.id.webView)?.loadUrl("https://error/")
            }
        }
    }


    /**
     * Clearing and destroying the WebView releases its resources; any exception from a view that
     * is already gone is ignored.
     */
    public override fun onDestroy() {
        super.onDestroy()
        try {
            findViewById<WebView>(R.id.webView).removeAllViews()
            findViewById<WebView>(R.id.webView).destroy()
        }catch (_:Exception){}
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?) : Boolean {
        // 监听返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always closes the screen and never steps back through the WebView's page
            // history.
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    public override fun onResume() {
        super.onResume()
        // resumeTimers restarts JavaScript timers for all WebViews in the process, not just this
        // one.
        findViewById<WebView>(R.id.webView).resumeTimers()
        findViewById<WebView>(R.id.webView).onResume()
    }

    fun getWebClien(): WebViewClient {
        return webClien
    }
}
