/*
 * Collects a URL, a bitmap flag and Glide options on a fresh builder for each with() call, then
 * starts the Glide request in into. ImageLoaderNetwork reports connectivity from the platform
 * ConnectivityManager.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalvarix.screencas.cxtpzs.app.AppContext

/** Loads pictures with Glide on the application context. */
class ImageLoader private constructor() {

    private var url: String? = null
    private var asBitmap = false
    private var options = RequestOptions()

    fun load(url: String?): ImageLoader = apply { this.url = url }

    fun asBitmap(): ImageLoader = apply { asBitmap = true }

    fun centerCrop(): ImageLoader = apply { options = options.centerCrop() }

    fun into(view: ImageView) {
        // With the application context, Glide ties the request to the app's lifetime rather than
        // to the screen that shows the view.
        val manager = Glide.with(AppContext.get())
        (if (asBitmap) manager.asBitmap() else manager.asDrawable()).load(url).apply(options).into(view)
    }

    companion object {
        @JvmStatic
        fun with(): ImageLoader = ImageLoader()
    }
}

object ImageLoaderNetwork {

    /** Whether the active network is connected. */
    @JvmStatic
    fun isConnected(): Boolean {
        val manager = AppContext.get()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the value is null, which gives false.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
