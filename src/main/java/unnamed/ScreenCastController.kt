/*
 * Pushes a media URL to a UPnP/DLNA renderer through jUPnP and drives the renderer's AVTransport
 * and RenderingControl services. A cast is a chain of asynchronous steps. The URL is resolved
 * first, and local files are served over HTTP by a LocalFileServer whose URL uses this device's
 * IPv4 address. Next, a one-item DIDL-Lite document is built from a MIME type guessed from the URL
 * and SetAVTransportURI is sent. Then checkAndPlay, playWithRetry and verifyPlayback read the
 * transport state, send Play and poll until the outcome is known. The only mutable state is the
 * single local file server and its port, which each new local cast replaces and cleanup stops;
 * results reach callers through the nested callback interfaces.
 */
package unnamed

import android.util.Log

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.ServerSocket
import java.net.URI
import java.net.URL
import org.jupnp.UpnpService
import org.jupnp.model.action.ActionInvocation
import org.jupnp.model.message.UpnpResponse
import org.jupnp.model.meta.Device
import org.jupnp.model.meta.Service
import org.jupnp.model.types.UDAServiceId
import org.jupnp.model.types.UnsignedIntegerFourBytes
import org.jupnp.support.avtransport.callback.GetTransportInfo
import org.jupnp.support.avtransport.callback.Pause
import org.jupnp.support.avtransport.callback.Play
import org.jupnp.support.avtransport.callback.SetAVTransportURI
import org.jupnp.support.avtransport.callback.Stop
import org.jupnp.support.contentdirectory.DIDLParser
import org.jupnp.support.model.DIDLContent
import org.jupnp.support.model.DIDLObject
import org.jupnp.support.model.ProtocolInfo
import org.jupnp.support.model.Res
import org.jupnp.support.model.TransportInfo
import org.jupnp.support.model.TransportState
import org.jupnp.support.model.item.AudioItem
import org.jupnp.support.model.item.ImageItem
import org.jupnp.support.model.item.VideoItem
import org.jupnp.support.renderingcontrol.callback.GetVolume
import org.jupnp.support.renderingcontrol.callback.SetVolume

/**
 * DLNA媒体投放控制器
 * 负责处理DLNA媒体播放相关功能
 */
class ScreenCastController(private val upnpService: UpnpService) {

    /**
     * Standard UPnP service ids looked up on each device. Every transport action goes to the
     * AVTransport service and every volume action to the RenderingControl service.
     */
    private val avTransportId = UDAServiceId("AVTransport")
    private val renderingControlId = UDAServiceId("RenderingControl")
    
    /**
     * At most one local server exists at a time. startLocalServer stops the previous one before
     * creating a new one, so a local cast replaces the server of any earlier local cast;
     * stopLocalServer and cleanup clear it.
     */
    private var localFileServer: LocalFileServer? = null
    /**
     * Port of the running server, or 0 when none is running or when start() threw.
     */
    private var localServerPort = 0

    /**
     * Turns caller input into a URL a renderer can fetch, or null when it cannot. http and https
     * pass through unchanged. file: URIs and bare paths to existing files are served by a new
     * local server and replaced by its URL. content: URIs, other schemes and missing files give
     * null, which castVideo reports as an error.
     */
    private fun resolveMediaUrl(rawUrl: String): String? {
        return try {
            val uri = URI(rawUrl)
            // A string with no scheme, such as /sdcard/Movies/a.mp4, is taken as a file path. The
            // return here leaves resolveMediaUrl at once, so the when below never sees it.
            val scheme = uri.scheme?.lowercase() ?: return rawUrl.let { fallbackUrl ->
                // 如果没有scheme，可能是本地文件路径
                val file = File(fallbackUrl)
                if (file.exists()) {
                    Log.d(TAG, "Starting local server for file path: ${file.absolutePath}")
                    startLocalServer(file)
                } else {
                    Log.e(TAG, "File path does not exist: ${file.absolutePath}")
                    null
                }
            }
            
            when (scheme) {
                "http", "https" -> {
                    Log.d(TAG, "Using network URL: $rawUrl")
                    rawUrl
                }
                "file" -> {
                    val file = File(uri.path)
                    if (file.exists()) {
                        Log.d(TAG, "Starting local server for file: ${file.absolutePath}")
                        startLocalServer(file)
                    } else {
                        Log.e(TAG, "Local file does not exist: ${file.absolutePath}")
                        null
                    }
                }
                "content" -> {
                    // content: URIs are not served by the local server, so castVideo reports them
                    // as an error.
                    Log.w(TAG, "Content URI not directly supported: $rawUrl")
                    null
                }
                else -> {
                    Log.w(TAG, "Unsupported URL scheme: $scheme")
                    null
                }
            }
        } catch (e: Exception) {
            // URI parsing throws on input such as /sdcard/My Movies/a.mp4, because a raw space is
            // illegal in a URI. The raw string is then tried as a file path, so such paths still
            // reach a local server.
            Log.e(TAG, "Error preparing media URL: $rawUrl", e)
            // 尝试作为本地文件路径处理
            try {
                val file = File(rawUrl)
                if (file.exists()) {
                    Log.d(TAG, "Fallback: Starting local server for file: ${file.absolutePath}")
                    startLocalServer(file)
                } else null
            } catch (fe: Exception) {
                Log.e(TAG, "Fallback failed", fe)
                null
            }
        }
    }

    /**
     * Returns the URL under which the renderer can fetch the file, or null. The old server is
     * stopped before the IP and port are known, so a failure later in this method still leaves no
     * server running.
     */
    private fun startLocalServer(file: File): String? {
        return try {
            stopLocalServer()
            // This return leaves startLocalServer itself, not just the run block.
            val localIp = getLocalIpAddress() ?: run {
                Log.e(TAG, "Cannot get local IP address")
                return null
            }
            // Gives -1 only when none of the ports from PORT_START to PORT_END can be bound.
            val port = findFreePort()
            if (port == -1) {
                Log.e(TAG, "No available port found in range $PORT_START-$PORT_END")
                return null
            }
            
            localFileServer = LocalFileServer(port, file)
            localFileServer?.start()
            // The port is recorded only after start() returns. If start() throws, the port stays 0.
            localServerPort = port
            val serverUrl = "http://$localIp:$port/${android.net.Uri.encode(file.name)}"
            Log.d(TAG, "Local file server started on port $port: $serverUrl")
            serverUrl
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start local file server", e)
            null
        }
    }

    /**
     * Scans the range in ascending order and returns the first port that can be bound. With 8080
     * busy and 8081 free the result is 8081; -1 means all 11 ports are busy.
     */
    private fun findFreePort(): Int {
        for (port in PORT_START..PORT_END) {
            if (isPortAvailable(port)) {
                Log.d(TAG, "Found available port: $port")
                return port
            }
        }
        return -1
    }

    /**
     * A port counts as free when a ServerSocket can bind it on all local addresses; the socket is
     * closed at once. Any IOException, such as a failed bind, counts as busy.
     */
    private fun isPortAvailable(port: Int): Boolean {
        return try {
            ServerSocket(port).close()
            true
        } catch (e: IOException) {
            Log.d(TAG, "Port $port is not available: ${e.message}")
            false
        }
    }

    /**
     * Returns the first IPv4 address, in the order NetworkInterface lists them, of the first
     * interface that is up and not loopback; IPv6 addresses are skipped. Returns null when no such
     * address exists or when enumeration throws, and startLocalServer then gives up.
     */
    private fun getLocalIpAddress(): String? {
        return try {
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                if (!networkInterface.isLoopback && networkInterface.isUp) {
                    val addresses = networkInterface.inetAddresses
                    while (addresses.hasMoreElements()) {
                        val address = addresses.nextElement()
                        if (!address.isLoopbackAddress && address is Inet4Address) {
                            val hostAddress = address.hostAddress
                            Log.d(TAG, "Found local IP: $hostAddress")
                            return hostAddress
                        }
                    }
                }
            }
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error getting local IP address", e)
            null
        }
    }

    /**
     * Also runs when no server exists. It then only resets the fields. Errors from stop() are logged,
     * not thrown, and the fields are left as they were.
     */
    private fun stopLocalServer() {
        try {
            localFileServer?.stop()
            localFileServer = null
            localServerPort = 0
            Log.d(TAG, "Local file server stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping local file server", e)
        }
    }

    /**
     * Checks whether a URL looks castable without starting anything. http, https and content URIs
     * pass on their scheme alone. file URIs, bare paths and unparsable strings pass only if the
     * file exists. Blank input and other schemes fail. Unlike resolveMediaUrl, this check accepts
     * content URIs.
     */
    private fun isValidMediaUrl(url: String): Boolean {
        if (url.isBlank()) return false
        
        return try {
            val uri = URI(url)
            val scheme = uri.scheme?.lowercase()
            
            when (scheme) {
                "http", "https" -> {
                    Log.d(TAG, "Valid network URL scheme: $scheme")
                    true
                }
                "file" -> {
                    Log.d(TAG, "Valid local file scheme: $scheme")
                    // 检查本地文件是否存在
                    val file = File(uri.path)
                    val exists = file.exists()
                    Log.d(TAG, "Local file exists: $exists, path: ${file.absolutePath}")
                    exists
                }
                "content" -> {
                    Log.d(TAG, "Valid content URI scheme: $scheme")
                    true
                }
                // The scheme is null for input such as /sdcard/a.mp4 or Movies/a.mp4, so the whole
                // string is checked as a path.
                null -> {
                    // 可能是纯文件路径
                    Log.d(TAG, "No scheme detected, treating as file path")
                    val file = File(url)
                    val exists = file.exists()
                    Log.d(TAG, "File path exists: $exists, path: ${file.absolutePath}")
                    exists
                }
                else -> {
                    Log.w(TAG, "Unsupported URL scheme: $scheme")
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Invalid URL format: $url", e)
            // 尝试作为文件路径处理
            try {
                val file = File(url)
                val exists = file.exists()
                Log.d(TAG, "Fallback file check exists: $exists, path: ${file.absolutePath}")
                exists
            } catch (fe: Exception) {
                Log.e(TAG, "Fallback file check failed", fe)
                false
            }
        }
    }
    
    /**
     * 异步测试URL的版本
     */
    fun testUrlAsync(videoUrl: String, callback: UrlTestCallback) {
        // The request runs on a new thread because HttpURLConnection blocks. Each outcome is
        // posted to the main looper, so onResult or onError is called once, on the main thread.
        Thread {
            try {
                // A URL whose connection is not an HttpURLConnection, such as a file: URL, fails
                // this cast. It ends in the catch block as a network error, the same as a
                // malformed URL.
                val connection = URL(videoUrl).openConnection() as HttpURLConnection
                connection.requestMethod = "HEAD"  // 只获取头部信息，不下载内容
                connection.connectTimeout = 5000   // 5秒连接超时
                connection.readTimeout = 5000      // 5秒读取超时
                
                // 添加用户代理
                connection.setRequestProperty("User-Agent", "DLNA Cast/1.0")
                
                // Reading responseCode sends the HEAD request. contentType may be null, and
                // contentLengthLong is -1 when the server sends no length. All three are read
                // before disconnect so the posted callback can use them.
                val responseCode = connection.responseCode
                val contentType = connection.contentType
                val contentLength = connection.contentLengthLong
                
                Log.d(TAG, "URL test result:")
                Log.d(TAG, "Response code: $responseCode")
                Log.d(TAG, "Content-Type: $contentType")
                Log.d(TAG, "Content-Length: $contentLength")
                
                connection.disconnect()
                
                // 回到主线程执行回调
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // Only 2xx counts as reachable. A 404, for example, gives onError with "HTTP
                    // 404:" followed by the server's reason phrase.
                    if (responseCode in 200..299) {
                        callback.onResult(responseCode, contentType, contentLength)
                    } else {
                        callback.onError("HTTP $responseCode: ${connection.responseMessage}")
                    }
                }
                
            } catch (e: Exception) {
                // Covers timeouts after 5 s of connecting or reading, unknown hosts and the cast
                // failure above; the exception message is passed on.
                Log.e(TAG, "URL test failed", e)
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    callback.onError("网络错误: ${e.message}")
                }
            }
        }.start()
    }

    /**
     * 投放媒体到DLNA设备
     */
    fun castVideo(
        device: Device<*, *, *>,
        videoUrl: String,
        title: String,
        callback: PlaybackCallback? = null
    ) {
        // The steps hand on to each other asynchronously: resolveMediaUrl, service lookup, DIDL
        // build and SetAVTransportURI, then on success checkAndPlay, playWithRetry and
        // verifyPlayback. Each path ends in one onSuccess or onError unless an action is never
        // sent. Some of those calls run on the thread that delivers the jUPnP response rather than
        // on the main looper.
        Log.d(TAG, "Casting video to device: ${getDeviceName(device)}")
        Log.d(TAG, "Video URL: $videoUrl")
        Log.d(TAG, "Video Title: $title")

        // The URL is resolved first, so a local server may already be running when the AVTransport
        // check below fails. It stays up until the next local cast or cleanup.
        val finalUrl = resolveMediaUrl(videoUrl)
        if (finalUrl == null) {
            val error = "无法准备媒体文件: $videoUrl"
            Log.e(TAG, error)
            callback?.onError(error)
            return
        }

        Log.d(TAG, "Final URL for casting: $finalUrl")
        
        // 获取AVTransport服务
        val avTransportService = getAvTransportService(device)
        if (avTransportService == null) {
            Log.e(TAG, "Device does not support AVTransport service")
            callback?.onError("Device does not support media casting")
            return
        }
        Log.d(TAG, "AVTransport service found: ${avTransportService.serviceType}")

        // These details are read only for logging; nothing below depends on them.
        val deviceDetails = device.details
        val capabilities = deviceDetails?.modelDetails?.modelDescription
        Log.d(TAG, "Device capabilities: $capabilities")

        try {
            // The serialised DIDL is sent with the URI as the CurrentURIMetaData of
            // SetAVTransportURI. Errors from building or generating it are caught below and
            // reported through onError.
            val didlLite = buildDidlContent(finalUrl, title)
            val didlString = DIDLParser().generate(didlLite)
            
            Log.d(TAG, "Created DIDL content:")
            Log.d(TAG, didlString)
            
            val setTransportAction = object : SetAVTransportURI(NO_ID, avTransportService, finalUrl, didlString) {
                override fun success(invocation: ActionInvocation<out Service<*, *>>) {
                    Log.d(TAG, "Successfully set transport URI")
                    Log.d(TAG, "Starting playback...")
                    // Play is not sent here. checkAndPlay first reads the transport state to
                    // choose how and when to start.
                    checkAndPlay(device, callback)
                }

                override fun failure(invocation: ActionInvocation<out Service<*, *>>, operation: UpnpResponse?, defaultMsg: String?) {
                    Log.e(TAG, "Failed to set transport URI: $defaultMsg")
                    Log.e(TAG, "Response code: ${operation?.statusCode}")
                    // defaultMsg may be null, and the template then shows the text null.
                    callback?.onError("设置媒体地址失败: $defaultMsg")
                }
            }

            // If the control point is null, the action is never sent and no callback fires. The same
            // holds for every action below.
            upnpService.controlPoint?.execute(setTransportAction)

        } catch (e: Exception) {
            // Only synchronous failures land here, such as DIDL generation. Failures of the action
            // itself arrive through failure() above.
            Log.e(TAG, "Error casting video", e)
            callback?.onError("Error casting video: ${e.message}")
        }
    }

    /**
     * Builds a DIDL-Lite document holding one item. Its class (video, audio or image) follows the
     * guessed MIME type. setResolution(null) is applied only to video and image resources.
     */
    private fun buildDidlContent(url: String, title: String): DIDLContent {
        val didl = DIDLContent()
        
        // 根据文件扩展名确定MIME类型
        val mimeType = mimeTypeFromUrl(url)
        // The MIME type decides both the item class and, through mimeToProtocolInfo, the
        // protocolInfo of the resource. For example, a .mp3 URL yields audio/mpeg, an AudioItem
        // and the MP3 profile.
        val mediaType = mediaTypeForMime(mimeType)
        
        Log.d(TAG, "Creating DIDL for media type: $mediaType, MIME: $mimeType")
        
        // 创建资源对象
        val resource = Res().apply {
            // The resource value is the same final URL that SetAVTransportURI sends.
            setValue(url)
            setProtocolInfo(mimeToProtocolInfo(mimeType))
            setSize(null)
            setDuration(null)
            if (mediaType == MediaType.VIDEO || mediaType == MediaType.IMAGE) {
                setResolution(null)
            }
        }

        // Exhaustive over MediaType with no else, so adding a kind needs a builder here.
        val item = when (mediaType) {
            MediaType.VIDEO -> createVideoItem(title, resource)
            MediaType.AUDIO -> createAudioItem(title, resource)
            MediaType.IMAGE -> createImageItem(title, resource)
        }

        didl.addItem(item)
        return didl
    }

    /**
     * Builds the protocolInfo string protocol:network:contentFormat:additionalInfo. Only the exact
     * MIME strings listed get their own entry. Any other type, such as video/3gpp, audio/opus or
     * image/tiff from mimeTypeFromUrl, takes the else branch with the same additional info as the
     * video entries. DLNA.ORG_PN appears only for mp4, mp3, wav, aac, jpeg and png. The image
     * entries carry a different DLNA.ORG_FLAGS value from the audio and video ones, and the two
     * streaming types give only * as additional info.
     */
    private fun mimeToProtocolInfo(mimeType: String): ProtocolInfo {
        return when (mimeType) {
            // 视频格式
            "video/mp4" -> ProtocolInfo("http-get:*:video/mp4:DLNA.ORG_PN=MP4_SD_AAC_MULT5;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000")
            "video/quicktime" -> ProtocolInfo("http-get:*:video/quicktime:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000")
            "video/x-matroska" -> ProtocolInfo("http-get:*:video/x-matroska:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000")
            "video/x-msvideo" -> ProtocolInfo("http-get:*:video/x-msvideo:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000")
            "video/x-flv" -> ProtocolInfo("http-get:*:video/x-flv:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000")
            "video/webm" -> ProtocolInfo("http-get:*:video/webm:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000")
            "video/x-ms-wmv" -> ProtocolInfo("http-get:*:video/x-ms-wmv:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000")
            
            // 音频格式
            "audio/mpeg" -> ProtocolInfo("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000")
            "audio/wav" -> ProtocolInfo("http-get:*:audio/wav:DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000")
            "audio/aac" -> ProtocolInfo("http-get:*:audio/aac:DLNA.ORG_PN=AAC_ISO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000")
            "audio/flac" -> ProtocolInfo("http-get:*:audio/flac:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000")
            "audio/ogg" -> ProtocolInfo("http-get:*:audio/ogg:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000")
            "audio/x-m4a" -> ProtocolInfo("http-get:*:audio/x-m4a:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000")
            
            // 图片格式
            "image/jpeg" -> ProtocolInfo("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00D00000000000000000000000000000")
            "image/png" -> ProtocolInfo("http-get:*:image/png:DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00D00000000000000000000000000000")
            "image/gif" -> ProtocolInfo("http-get:*:image/gif:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00D00000000000000000000000000000")
            "image/bmp" -> ProtocolInfo("http-get:*:image/bmp:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00D00000000000000000000000000000")
            "image/webp" -> ProtocolInfo("http-get:*:image/webp:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00D00000000000000000000000000000")
            
            // 特殊格式
            "application/dash+xml" -> ProtocolInfo("http-get:*:application/dash+xml:*")
            "application/vnd.apple.mpegurl" -> ProtocolInfo("http-get:*:application/vnd.apple.mpegurl:*")
            
            // 默认情况
            else -> ProtocolInfo("http-get:*:$mimeType:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000")
        }
    }

    /**
     * All three item builders use id 1 and parent id 0, as each DIDL holds just this one item. The
     * creator is a fixed text, and the description is a fixed prefix followed by the title.
     */
    private fun createVideoItem(title: String, resource: Res): VideoItem {
        return VideoItem("1", "0", title, "DLNA Cast", resource).apply {
            setDescription("投屏视频: $title")  // 设置视频描述
            setClazz(DIDLObject.Class("object.item.videoItem"))
        }
    }

    private fun createAudioItem(title: String, resource: Res): AudioItem {
        return AudioItem("1", "0", title, "DLNA Cast", resource).apply {
            setDescription("投屏音频: $title")  // 设置音频描述
            setClazz(DIDLObject.Class("object.item.audioItem"))
            // Audio items alone carry a genre, fixed to Unknown.
            setGenres(arrayOf("Unknown"))  // 设置音频流派
        }
    }

    private fun createImageItem(title: String, resource: Res): ImageItem {
        return ImageItem("1", "0", title, "DLNA Cast", resource).apply {
            setDescription("投屏图片: $title")
            setClazz(DIDLObject.Class("object.item.imageItem"))
        }
    }

    /**
     * Only three kinds exist. mediaTypeForMime treats any MIME type outside video/, audio/ and
     * image/ as VIDEO, including the HLS and DASH types.
     */
    private enum class MediaType {
        VIDEO, AUDIO, IMAGE
    }

    private fun mediaTypeForMime(mimeType: String): MediaType {
        return when {
            mimeType.startsWith("video/") -> MediaType.VIDEO
            mimeType.startsWith("audio/") -> MediaType.AUDIO
            mimeType.startsWith("image/") -> MediaType.IMAGE
            else -> {
                // For example, application/vnd.apple.mpegurl from a .m3u8 URL lands here and is
                // cast as a video item.
                Log.w(TAG, "Unknown MIME type: $mimeType, defaulting to VIDEO")
                MediaType.VIDEO
            }
        }
    }

    /**
     * Guesses a MIME type by substring search over the whole lowercased URL, including host and
     * query, not just a trailing extension. The first matching branch wins, in the order written.
     * a.mp3?thumb=b.jpg gives audio/mpeg, but a.jpg?clip=b.mp4 gives video/mp4 because .mp4 is
     * tested first. A host name containing .mov likewise matches video/quicktime.
     */
    private fun mimeTypeFromUrl(url: String): String {
        val lowerUrl = url.lowercase()
        return when {
            // 视频格式
            lowerUrl.contains(".mp4") -> "video/mp4"
            lowerUrl.contains(".avi") -> "video/x-msvideo"
            lowerUrl.contains(".mkv") -> "video/x-matroska"
            lowerUrl.contains(".mov") -> "video/quicktime"
            lowerUrl.contains(".wmv") -> "video/x-ms-wmv"
            lowerUrl.contains(".flv") -> "video/x-flv"
            lowerUrl.contains(".webm") -> "video/webm"
            lowerUrl.contains(".3gp") -> "video/3gpp"
            lowerUrl.contains(".m4v") -> "video/mp4"
            
            // 音频格式
            lowerUrl.contains(".mp3") -> "audio/mpeg"
            lowerUrl.contains(".wav") -> "audio/wav"
            lowerUrl.contains(".aac") -> "audio/aac"
            lowerUrl.contains(".flac") -> "audio/flac"
            lowerUrl.contains(".ogg") -> "audio/ogg"
            lowerUrl.contains(".m4a") -> "audio/x-m4a"
            lowerUrl.contains(".wma") -> "audio/x-ms-wma"
            lowerUrl.contains(".opus") -> "audio/opus"
            lowerUrl.contains(".amr") -> "audio/amr"
            
            // 图片格式
            lowerUrl.contains(".jpg") || lowerUrl.contains(".jpeg") -> "image/jpeg"
            lowerUrl.contains(".png") -> "image/png"
            lowerUrl.contains(".gif") -> "image/gif"
            lowerUrl.contains(".bmp") -> "image/bmp"
            lowerUrl.contains(".webp") -> "image/webp"
            lowerUrl.contains(".tiff") || lowerUrl.contains(".tif") -> "image/tiff"
            lowerUrl.contains(".svg") -> "image/svg+xml"
            lowerUrl.contains(".ico") -> "image/x-icon"
            
            // 流媒体格式
            lowerUrl.contains(".m3u8") -> "application/vnd.apple.mpegurl"
            lowerUrl.contains(".mpd") -> "application/dash+xml"
            
            // 默认格式（如果无法确定类型，尝试从URL推断）
            else -> {
                // With no known extension, keywords decide, and again the first match wins. A URL
                // containing both video and music maps to video/mp4, and a URL with no keyword at
                // all also gives video/mp4.
                Log.w(TAG, "Unknown file extension in URL: $url")
                // 尝试根据URL中的关键词推断类型
                when {
                    lowerUrl.contains("video") -> "video/mp4"
                    lowerUrl.contains("audio") || lowerUrl.contains("music") -> "audio/mpeg"
                    lowerUrl.contains("image") || lowerUrl.contains("photo") || lowerUrl.contains("picture") -> "image/jpeg"
                    else -> "video/mp4" // 最终默认值
                }
            }
        }
    }

    /**
     * Returns null when the device does not list the service. Every transport method checks for
     * this and reports onError instead of sending anything.
     */
    fun getAvTransportService(device: Device<*, *, *>): Service<*, *>? {
        return device.findService(avTransportId)
    }

    /**
     * The same lookup for RenderingControl, used by setVolume and getVolume.
     */
    fun getRenderingControlService(device: Device<*, *, *>): Service<*, *>? {
        return device.findService(renderingControlId)
    }

    /**
     * Sends a single Play on instance 0 with no retry; playWithRetry wraps it. onSuccess reports
     * the device's positive reply to the command, and verifyPlayback checks the actual transport
     * state.
     */
    fun playMedia(device: Device<*, *, *>, callback: PlaybackCallback? = null) {
        Log.d(TAG, "Playing media on device")
        
        val avTransportService = getAvTransportService(device)
        if (avTransportService == null) {
            callback?.onError("Device does not support AVTransport service")
            return
        }

        val playAction = object : Play(NO_ID, avTransportService) {
            override fun success(invocation: ActionInvocation<out Service<*, *>>) {
                Log.d(TAG, "Successfully started playback")
                callback?.onSuccess("Playback started")
            }

            override fun failure(invocation: ActionInvocation<out Service<*, *>>, operation: UpnpResponse?, defaultMsg: String?) {
                Log.e(TAG, "Failed to start playback: $defaultMsg")
                callback?.onError("Failed to start playback: $defaultMsg")
            }
        }

        upnpService.controlPoint?.execute(playAction)
    }

    /**
     * Sends a single Pause on instance 0 and passes the device's reply straight to the callback.
     */
    fun pauseMedia(device: Device<*, *, *>, callback: PlaybackCallback? = null) {
        Log.d(TAG, "Pausing media on device")
        
        val avTransportService = getAvTransportService(device)
        if (avTransportService == null) {
            callback?.onError("Device does not support AVTransport service")
            return
        }

        val pauseAction = object : Pause(NO_ID, avTransportService) {
            override fun success(invocation: ActionInvocation<out Service<*, *>>) {
                Log.d(TAG, "Successfully paused playback")
                callback?.onSuccess("Playback paused")
            }

            override fun failure(invocation: ActionInvocation<out Service<*, *>>, operation: UpnpResponse?, defaultMsg: String?) {
                Log.e(TAG, "Failed to pause playback: $defaultMsg")
                callback?.onError("Failed to pause playback: $defaultMsg")
            }
        }

        upnpService.controlPoint?.execute(pauseAction)
    }

    /**
     * Sends a single Stop on instance 0. Any local file server keeps running, because only
     * stopLocalServer and cleanup end it.
     */
    fun stopMedia(device: Device<*, *, *>, callback: PlaybackCallback? = null) {
        Log.d(TAG, "Stopping media on device")
        
        val avTransportService = getAvTransportService(device)
        if (avTransportService == null) {
            callback?.onError("Device does not support AVTransport service")
            return
        }

        val stopAction = object : Stop(NO_ID, avTransportService) {
            override fun success(invocation: ActionInvocation<out Service<*, *>>) {
                Log.d(TAG, "Successfully stopped playback")
                callback?.onSuccess("Playback stopped")
            }

            override fun failure(invocation: ActionInvocation<out Service<*, *>>, operation: UpnpResponse?, defaultMsg: String?) {
                Log.e(TAG, "Failed to stop playback: $defaultMsg")
                callback?.onError("Failed to stop playback: $defaultMsg")
            }
        }

        upnpService.controlPoint?.execute(stopAction)
    }

    /**
     * The value is converted to Long and sent as is, with no clamping here. A value the device
     * refuses comes back through failure().
     */
    fun setVolume(device: Device<*, *, *>, volume: Int, callback: PlaybackCallback? = null) {
        Log.d(TAG, "Setting volume to $volume on device")
        
        val renderingControlService = getRenderingControlService(device)
        if (renderingControlService == null) {
            callback?.onError("Device does not support RenderingControl service")
            return
        }

        val setVolumeAction = object : SetVolume(NO_ID, renderingControlService, volume.toLong()) {
            override fun success(invocation: ActionInvocation<out Service<*, *>>) {
                Log.d(TAG, "Successfully set volume to $volume")
                callback?.onSuccess("Volume set to $volume")
            }

            override fun failure(invocation: ActionInvocation<out Service<*, *>>, operation: UpnpResponse?, defaultMsg: String?) {
                Log.e(TAG, "Failed to set volume: $defaultMsg")
                callback?.onError("Failed to set volume: $defaultMsg")
            }
        }

        upnpService.controlPoint?.execute(setVolumeAction)
    }

    /**
     * onVolume receives the currentVolume delivered with the GetVolume response.
     */
    fun getVolume(device: Device<*, *, *>, callback: VolumeCallback? = null) {
        Log.d(TAG, "Getting volume from device")
        
        val renderingControlService = getRenderingControlService(device)
        if (renderingControlService == null) {
            callback?.onError("Device does not support RenderingControl service")
            return
        }

        val getVolumeAction = object : GetVolume(NO_ID, renderingControlService) {
            override fun received(invocation: ActionInvocation<out Service<*, *>>, currentVolume: Int) {
                Log.d(TAG, "Current volume: $currentVolume")
                callback?.onVolume(currentVolume)
            }

            override fun failure(invocation: ActionInvocation<out Service<*, *>>, operation: UpnpResponse?, defaultMsg: String?) {
                Log.e(TAG, "Failed to get volume: $defaultMsg")
                callback?.onError("Failed to get volume: $defaultMsg")
            }
        }

        upnpService.controlPoint?.execute(getVolumeAction)
    }

    /**
     * The TransportInfo from the device is handed over as is. checkAndPlay and verifyPlayback both read its
     * state through currentTransportState.
     */
    fun getTransportInfo(device: Device<*, *, *>, callback: TransportInfoCallback? = null) {
        Log.d(TAG, "Getting transport info from device")
        
        val avTransportService = getAvTransportService(device)
        if (avTransportService == null) {
            callback?.onError("Device does not support AVTransport service")
            return
        }

        val getTransportInfoAction = object : GetTransportInfo(NO_ID, avTransportService) {
            override fun received(invocation: ActionInvocation<out Service<*, *>>, transportInfo: TransportInfo) {
                Log.d(TAG, "Transport state: ${transportInfo.currentTransportState}")
                callback?.onTransportInfo(transportInfo)
            }

            override fun failure(invocation: ActionInvocation<out Service<*, *>>, operation: UpnpResponse?, defaultMsg: String?) {
                Log.e(TAG, "Failed to get transport info: $defaultMsg")
                callback?.onError("Failed to get transport info: $defaultMsg")
            }
        }

        upnpService.controlPoint?.execute(getTransportInfoAction)
    }

    /**
     * Falls back through the friendly name, then the model name, then the manufacturer. The first non-empty value is used, and
     * "Unknown Device" only when all are null or empty.
     */
    fun getDeviceName(device: Device<*, *, *>): String {
        val details = device.details
        return when {
            !details.friendlyName.isNullOrEmpty() -> details.friendlyName
            !details.modelDetails?.modelName.isNullOrEmpty() -> details.modelDetails.modelName
            !details.manufacturerDetails?.manufacturer.isNullOrEmpty() -> details.manufacturerDetails.manufacturer
            else -> "Unknown Device"
        }
    }

    /**
     * Runs once SetAVTransportURI has succeeded and chooses how to start. STOPPED and a failed
     * state query wait 1000 ms on the main looper before the first Play. PAUSED_PLAYBACK and other
     * states, such as TRANSITIONING or NO_MEDIA_PRESENT, play at once. PLAYING reports success
     * straight away, without sending Play or running verifyPlayback.
     */
    private fun checkAndPlay(device: Device<*, *, *>, callback: PlaybackCallback?) {
            getTransportInfo(device, object : TransportInfoCallback {
                override fun onTransportInfo(transportInfo: TransportInfo) {
                    Log.d(TAG, "Current transport state: ${transportInfo.currentTransportState}")
                    Log.d(TAG, "Current transport status: ${transportInfo.currentTransportStatus}")
                    
                    when (transportInfo.currentTransportState) {
                        TransportState.STOPPED -> {
                            Log.d(TAG, "Device is ready, starting playback")
                            // 添加一个小延迟
                            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                                playWithRetry(device, callback, 0)
                            }, 1000)
                        }
                        TransportState.PAUSED_PLAYBACK -> {
                            Log.d(TAG, "Device is paused, resuming playback")
                            playWithRetry(device, callback, 0)
                        }
                        TransportState.PLAYING -> {
                            Log.d(TAG, "Device is already playing")
                            // This success is delivered directly from the state query's callback,
                            // not through the main looper like the delayed paths.
                            callback?.onSuccess("Media is already playing")
                        }
                        else -> {
                            Log.w(TAG, "Unknown transport state: ${transportInfo.currentTransportState}")
                            playWithRetry(device, callback, 0)
                        }
                    }
                }

                override fun onError(error: String) {
                    Log.e(TAG, "Failed to get transport info, trying to play anyway: $error")
                    // 即使获取状态失败，也尝试播放
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        playWithRetry(device, callback, 0)
                    }, 1000)
                }
            })
        }

        /**
         * Tries Play up to maxRetries times in all, 2 s apart. Attempt 1 (retryCount 0) fails and
         * 0 < 2, so it retries. Attempt 2 (retryCount 1) fails and 1 < 2, so it retries again.
         * Attempt 3 (retryCount 2) fails, 2 < 2 is false, and onError ends the cast. An accepted
         * Play leads to verifyPlayback after 2 s, and failures found there are not retried.
         */
        private fun playWithRetry(device: Device<*, *, *>, callback: PlaybackCallback?, retryCount: Int) {
            val maxRetries = 3
            Log.d(TAG, "Attempting to play media (attempt ${retryCount + 1}/$maxRetries)")
            
            playMedia(device, object : PlaybackCallback {
                override fun onSuccess(message: String) {
                    Log.d(TAG, "Play command successful")
                    
                    // 等待一下再验证播放状态
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        verifyPlayback(device, callback)
                    }, 2000)
                }
                
                override fun onError(error: String) {
                    Log.e(TAG, "Play command failed (attempt ${retryCount + 1}): $error")
                    
                    if (retryCount < maxRetries - 1) {
                        Log.d(TAG, "Retrying play command in 2 seconds...")
                        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                            playWithRetry(device, callback, retryCount + 1)
                        }, 2000)
                    } else {
                        callback?.onError("播放失败，已重试 $maxRetries 次: $error")
                    }
                }
            })
        }

        /**
         * Gives the final result of a cast. Only PLAYING counts as success. TRANSITIONING re-polls
         * every 2 s, at most 15 times, then ends in onError. STOPPED, PAUSED_PLAYBACK and other
         * states end in onError.
         */
        private fun verifyPlayback(device: Device<*, *, *>, callback: PlaybackCallback?, polls: Int = 0) {
            getTransportInfo(device, object : TransportInfoCallback {
                override fun onTransportInfo(transportInfo: TransportInfo) {
                    Log.d(TAG, "Verification - Transport state: ${transportInfo.currentTransportState}")
                    Log.d(TAG, "Verification - Transport status: ${transportInfo.currentTransportStatus}")
                    
                    when (transportInfo.currentTransportState) {
                        TransportState.PLAYING -> {
                            Log.d(TAG, "Playback verified as PLAYING")
                            callback?.onSuccess("播放成功")
                        }
                        TransportState.TRANSITIONING -> {
                            Log.d(TAG, "Device is transitioning, checking again...")
                            // polls counts the re-polls already made. Checks at polls 0 to 14
                            // schedule another, and the check at polls 15 gives up. After Play
                            // succeeds, the state is therefore read 16 times, the last at about 2
                            // + 30 s.
                            if (polls >= 15) {
                                callback?.onError("播放失败：设备长时间处于加载状态")
                                return
                            }
                            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                                verifyPlayback(device, callback, polls + 1)
                            }, 2000)
                        }
                        TransportState.STOPPED -> {
                            Log.w(TAG, "Playback stopped - possible media format issue")
                            callback?.onError("播放失败：设备无法播放此媒体格式或无法访问媒体地址")
                        }
                        TransportState.PAUSED_PLAYBACK -> {
                            Log.w(TAG, "Playback paused - media loaded but not playing")
                            callback?.onError("媒体已加载但未开始播放，请检查设备或手动开始播放")
                        }
                        else -> {
                            Log.w(TAG, "Unknown playback state: ${transportInfo.currentTransportState}")
                            callback?.onError("播放状态未知：${transportInfo.currentTransportState}")
                        }
                    }
                }

                // A failed state query ends the cast with onError, without re-polling.
                override fun onError(error: String) {
                    Log.e(TAG, "Failed to verify playback status: $error")
                    callback?.onError("无法验证播放状态：$error")
                }
            })
        }

        companion object {
            private const val TAG = "ScreenCastController"
            /**
             * An inclusive range of 11 ports probed by findFreePort; the first free one serves
             * local files.
             */
            private const val PORT_START = 8080
            private const val PORT_END = 8090
            /**
             * Every AVTransport and RenderingControl action here targets instance 0.
             */
            private val NO_ID = UnsignedIntegerFourBytes(0L)
        }

        /**
         * 释放投屏控制器占用的资源
         */
        fun cleanup() {
            // Only the local file server is released; no command is sent to any device.
            Log.d(TAG, "Cleaning up ScreenCastController resources")
            stopLocalServer()
        }

        /**
         * 播放回调接口
         */
        interface PlaybackCallback {
            /**
             * In castVideo's chain, one of these is called per cast unless an action is never
             * sent. playMedia, pauseMedia, stopMedia and setVolume also call one of them per
             * request under the same condition.
             */
            fun onSuccess(message: String)
            fun onError(error: String)
        }

        /**
         * 传输信息回调接口
         */
        interface TransportInfoCallback {
            /**
             * Used by getTransportInfo. checkAndPlay and verifyPlayback implement it internally to
             * branch on the reported state.
             */
            fun onTransportInfo(transportInfo: TransportInfo)
            fun onError(error: String)
        }

        /**
         * URL测试结果回调接口
         */
        interface UrlTestCallback {
            /**
             * testUrlAsync calls these on the main thread. contentType may be null, and
             * contentLength is -1 when the server sends no length.
             */
            fun onResult(responseCode: Int, contentType: String?, contentLength: Long)
            fun onError(error: String)
        }

        /**
         * 音量回调接口
         */
        interface VolumeCallback {
            /**
             * onError also covers a device that has no RenderingControl service, in which case no
             * request is sent.
             */
            fun onVolume(volume: Int)
            fun onError(error: String)
        }
    }
