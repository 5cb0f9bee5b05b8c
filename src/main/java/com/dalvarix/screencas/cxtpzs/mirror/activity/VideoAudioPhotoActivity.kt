/*
 * Lists the device's local videos, pictures or audio files, picked by the "file_type" extra (1, 2
 * or 3), and lets the user open, delete or cast each one. initView sets the title and calls
 * startScan. startScan fills the matching list through FileManager on an io thread, then runs
 * setupAdapter on the main thread to build the adapter and its click handlers over that list.
 * Delete clicks go through a DeleteDialog before FileManager removes the file. Cast clicks use the
 * device and UpnpService from CastDeviceManager, which onResume refreshes. onDestroy releases the
 * scan subscription and the latest ScreenCastController.
 */
package com.dalvarix.screencas.cxtpzs.mirror.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvarix.screencas.cxtpzs.R
import com.dalvarix.screencas.cxtpzs.base.BaseActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import org.jupnp.UpnpService
import org.jupnp.model.meta.Device
import unnamed.AudioAdapter
import unnamed.AudioBean
import unnamed.CastDeviceManager
import unnamed.DeleteDialog
import unnamed.FileManager
import unnamed.PictureAdapter
import unnamed.ScreenCastController
import unnamed.StatusBarUtils
import unnamed.StringUtils
import unnamed.ToastUtils
import unnamed.VideoAdapter
import unnamed.VideoPhotoBean
import unnamed.vf4

/**
 * 文件管理界面
 */
class VideoAudioPhotoActivity : BaseActivity() {

    /**
     * Read from the intent in initView. A value other than 1, 2 or 3 leaves the title unchanged
     * and makes both the scan and setupAdapter do nothing, so the RecyclerView never gets an
     * adapter.
     */
    private var fileType: Int? = null

    /**
     * Only the adapter matching fileType is ever created; the other two stay null, so their safe
     * calls elsewhere do nothing.
     */
    private var videoAdapter: VideoAdapter? = null
    private var photoAdapter: PictureAdapter? = null
    private var audioAdapter: AudioAdapter? = null

    /**
     * Captured when the activity is constructed and read again in onResume, so a connection made
     * on another screen is picked up on return.
     */
    private var device: Device<*, *, *>? = CastDeviceManager.getDevice()
    private var upnpService: UpnpService? = CastDeviceManager.getUpnpService()

    /**
     * Holds video beans when fileType is 1 and picture beans when it is 2. It is filled on the io
     * thread and only handed to an adapter after the scan completes.
     */
    private val videoPhotoList = mutableListOf<VideoPhotoBean>()
    private val audioList = mutableListOf<AudioBean>()
    private var scanDisposable: Disposable? = null
    /**
     * Replaced on every cast; startMirrorScreen cleans up the previous controller first.
     */
    private var mirrorTask: ScreenCastController? = null
    override fun setLayoutId(): Int {
        return R.layout.activity_video_audio_photo
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disposing stops a scan that is still running from reaching setupAdapter after the
        // activity is gone.
        scanDisposable?.dispose()
        mirrorTask?.cleanup()
    }

    override fun onResume() {
        super.onResume()

        // Picks up a device chosen on ConnectMirrorActivity, which startMirrorScreen opens when no
        // device is connected.
        device = CastDeviceManager.getDevice()
        upnpService = CastDeviceManager.getUpnpService()
    }

    override fun initView(savedInstanceState: Bundle?) {

        val rlWaste: RelativeLayout = findViewById(R.id.rl_waste)

        StatusBarUtils.setTitleBar(this, rlWaste)
        StatusBarUtils.setStatusBarMode(this, true)

        // getIntExtra falls back to 1, so an intent without "file_type" opens the video list.
        fileType = intent?.getIntExtra("file_type", 1)
        when (fileType) {

            1 -> {
                findViewById<TextView>(R.id.tv_title).text = "视频"
            }
            2 -> {
                findViewById<TextView>(R.id.tv_title).text = "图片"
            }
            3 -> {
                findViewById<TextView>(R.id.tv_title).text = "音频"
            }
            else -> {

            }
        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        startScan()
    }

    private fun startScan() {

        // The Flowable emits no items and sends a single onComplete, so the backpressure strategy
        // never comes into play. subscribeOn runs the scan on the io scheduler, and observeOn
        // moves the doOnComplete callback to the main thread.
        scanDisposable = Flowable.create<Any>(({
            when (fileType) {
                1 -> {
                    val videoList = FileManager.getInstance(this).getVideos()
                    videoPhotoList.addAll(videoList)
                }
                2 -> {
                    val photoList = FileManager.getInstance(this).getPhotos()
                    videoPhotoList.addAll(photoList)
                }
                3 -> {
                    // This local val shadows the field, so the field is reached through
                    // this.audioList.
                    val audioList = FileManager.getInstance(this).getMusics()
                    this.audioList.addAll(audioList)
                }
                else -> {

                }
            }
            // Completion is the only signal, and it is what triggers setupAdapter.
            it.onComplete()
        }), BackpressureStrategy.ERROR).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnComplete {
            //回调主线程
            setupAdapter()
        }.subscribe()
    }


    override fun initData() {
    }

    private fun setupAdapter() {

        // Each branch follows the same order: layout manager, adapter, empty view, the scanned
        // list, child clicks for delete and cast, then the row click that opens the item.
        when (fileType) {

            1 -> {
                val layoutManager = LinearLayoutManager(this)
                findViewById<RecyclerView>(R.id.recycler_view).layoutManager=layoutManager
                videoAdapter = VideoAdapter()
                findViewById<RecyclerView>(R.id.recycler_view).adapter=videoAdapter
                videoAdapter?.setEmptyView(R.layout.js_recycler_empty)
                videoAdapter?.setList(videoPhotoList)
                // The position is an index into adapter.data. The !! holds because this listener
                // is only registered on an adapter that was just created.
                videoAdapter?.setOnItemChildClickListener { _, view, position ->

                    when (view.id) {

                        R.id.iv_delete -> {
                            // 删除视频
                            deleteVideoPhoto(videoAdapter?.data!![position])
                        }

                        R.id.tv_tp_btn -> {
                            startMirrorScreen(
                                videoAdapter?.data!![position].path,
                                videoAdapter?.data!![position].name
                            )
                        }
                    }
                }

                videoAdapter?.setOnItemClickListener { adapter, _, position ->
                    //点击播放视频

                    val bean = adapter.data[position] as VideoPhotoBean
                    // Passes the bean's path under "videoUrl" and its name under "title".
                    vf4.k(this, VideoDetailActivity::class.java, arrayOf(
                        "videoUrl" to bean.path,
                        "title" to bean.name))
                }
            }
            2 -> {
                // A vertical grid with two columns, so pictures are shown two per row.
                val layoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
                findViewById<RecyclerView>(R.id.recycler_view).layoutManager=layoutManager
                photoAdapter = PictureAdapter()
                findViewById<RecyclerView>(R.id.recycler_view).adapter=photoAdapter
                photoAdapter?.setEmptyView(R.layout.js_recycler_empty)
                photoAdapter?.setList(videoPhotoList)

                photoAdapter?.setOnItemChildClickListener { _, view, position ->
                    when (view.id) {
                        R.id.iv_delete -> {
                            // 删除图片
                            deleteVideoPhoto(photoAdapter?.data!![position])

                        }

                        R.id.tv_tp_btn -> {
                            startMirrorScreen(
                                photoAdapter?.data!![position].path,
                                photoAdapter?.data!![position].name
                            )
                        }
                    }
                }

                photoAdapter?.setOnItemClickListener { adapter, _, position ->
                    //点击查看图片
                    val bean = adapter.data[position] as VideoPhotoBean
                    // Only the path is passed, under "imageUrl".
                    vf4.k(this, PictureDetailActivity::class.java, arrayOf(
                        "imageUrl" to bean.path))
                }


            }
            3 -> {
                val layoutManager = LinearLayoutManager(this)
                findViewById<RecyclerView>(R.id.recycler_view).layoutManager=layoutManager
                audioAdapter = AudioAdapter()
                findViewById<RecyclerView>(R.id.recycler_view).adapter=audioAdapter
                audioAdapter?.setEmptyView(R.layout.js_recycler_empty)
                audioAdapter?.setList(audioList)

                audioAdapter?.setOnItemChildClickListener { _, view, position ->

                    when (view.id) {
                        R.id.iv_delete -> {
                            // 删除音频
                            deleteAudio(audioAdapter?.data!![position])
                        }

                        R.id.tv_tp_btn -> {
                            startMirrorScreen(
                                audioAdapter?.data!![position].path,
                                audioAdapter?.data!![position].name
                            )
                        }
                    }
                }
                // Opens the audio file in another app instead of casting it. Any exception, such
                // as FileProvider rejecting a path outside its configured roots, is caught and
                // nothing happens.
                audioAdapter?.setOnItemClickListener { adapter, _, position ->
                    //点击播放音频
                    try {
                        val bean = adapter.data[position] as AudioBean
                        // 获取音频文件的路径
                        val audioFilePath = bean.path

                        // 创建一个Intent，指定要打开的音频文件类型
                        val file = File(audioFilePath)

                        // The authority must match a provider declared with packageName +
                        // ".fileprovider", or getUriForFile throws.
                        val fileUri = FileProvider.getUriForFile(
                            this,
                            application.packageName + ".fileprovider",
                            file
                        )
                        val audioIntent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(fileUri, "audio/*")
                            // NEW_TASK and the read grant let the receiving app open the content
                            // URI without file permissions of its own.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // 允许目标应用读取该文件
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }

                        // 检查是否有应用可以处理Intent
                        val chooser = Intent.createChooser(
                            audioIntent,
                            "选择应用打开音频文件"
                        )
                        // The chooser is the intent actually started, so it needs NEW_TASK as
                        // well.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The check is on the audio intent: the chooser itself always resolves.
                        if (audioIntent.resolveActivity(packageManager) != null) {
                            // 启动Intent
                            startActivity(chooser)
                        } else {
                            // 如果没有应用可以处理Intent，可以显示一个提示或者采取其他措施
                            Toast.makeText(
                                this,
                                "没有找到可以打开音频文件的应用",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                    }

                }
            }
            else -> {

            }
        }

    }

    /**
     * Asks for confirmation before deleting. After a successful delete, the bean is removed from
     * the adapter picked by bean.type: type 1 goes to photoAdapter and type 2 to videoAdapter,
     * which is the reverse of fileType's numbering. For example, a bean of type 2 on the video
     * screen is removed from videoAdapter.
     */
    private fun deleteVideoPhoto(bean: VideoPhotoBean) {

        val dialog = DeleteDialog(this)

        dialog.setOnConfirmListener(object : DeleteDialog.OnConfirmListener {
            override fun onConfirm() {
                val r = FileManager.getInstance(this@VideoAudioPhotoActivity).deleteVideoPhoto(bean)
                if (r) {
                    when (bean.type) {
                        1 -> {
                            photoAdapter?.data?.remove(bean)
                        }
                        2 -> {
                            videoAdapter?.data?.remove(bean)
                        }
                        else -> {

                        }
                    }
                }

                // This refresh runs even when the delete failed, and it redraws the whole list
                // because the removed index is not tracked.
                when (bean.type) {
                    1 -> {
                        photoAdapter?.notifyDataSetChanged()
                    }
                    2 -> {
                        videoAdapter?.notifyDataSetChanged()
                    }
                    else -> {

                    }
                }
            }
        })
        dialog.show()
    }

    /**
     * Same flow as deleteVideoPhoto but always on audioAdapter, refreshed whether or not
     * FileManager reports success.
     */
    private fun deleteAudio(bean: AudioBean) {

        val dialog = DeleteDialog(this)

        dialog.setOnConfirmListener(object : DeleteDialog.OnConfirmListener {
            override fun onConfirm() {
                val r = FileManager.getInstance(this@VideoAudioPhotoActivity).deleteAudio(bean)
                if (r) {
                    audioAdapter?.data?.remove(bean)
                }

                audioAdapter?.notifyDataSetChanged()
            }
        })
        dialog.show()
    }


    /**
     * With no device, no UpnpService or an empty path, this opens ConnectMirrorActivity with no
     * extras. Otherwise it casts the file, with a null name sent as "". Any exception thrown while
     * starting the cast is caught and ignored.
     */
    private fun startMirrorScreen(path: String?, name: String?) {

        try {
            if (this.device == null || this.upnpService == null || StringUtils.isEmpty(
                    path
                )
            ) {
                vf4.k(this, ConnectMirrorActivity::class.java, arrayOf())
            } else {
                // Each cast builds a new controller and overwrites mirrorTask, so the previous one
                // is cleaned up first; onDestroy cleans up the latest one.
                mirrorTask?.cleanup()
                // The !! assertions hold because a null device, a null service or an empty path
                // took the branch above.
                mirrorTask = ScreenCastController(upnpService!!)
                mirrorTask?.castVideo(device!!, path!!, name ?: "",
                    object : ScreenCastController.PlaybackCallback {
                        // The toasts go through runOnUiThread so they show on the main thread
                        // whichever thread ScreenCastController calls back on; the message is only
                        // logged.
                        override fun onSuccess(message: String) {
                            Log.e("1111", "正在播放${message}")
                            runOnUiThread {
                                ToastUtils.show("正在投屏")
                            }
                        }

                        // Every error, whatever its text, shows the same offline message to the
                        // user.
                        override fun onError(error: String) {
                            Log.e("1111", "投屏失败${error}")
                            runOnUiThread {
                                ToastUtils.show("设备目前离线状态，请保持设备在线再投屏")
                            }
                        }
                    })
            }

        } catch (e: Exception) {

        }

    }


    override fun onBackPressed() {

        // The scan is disposed here and again in onDestroy, for screens closed another way.
        scanDisposable?.dispose()
        super.onBackPressed()
    }


}
