/*
 * Drives the media list screen for videos, photos and audio against files written into
 * Robolectric's shared storage. It then follows rows into their detail screen, the chooser or the
 * delete dialog, and finally calls FileManager directly. The scan runs on the io scheduler, which
 * the io field swaps for a TestScheduler. So open() first sees an empty list, then releases the
 * scan and idles the main looper to apply its result. reset undoes the scheduler hook and Glide's
 * singleton after every test, since both are global and outlive the test instance.
 */
package com.dalvarix.screencas.cxtpzs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dalvarix.screencas.cxtpzs.mirror.activity.PictureDetailActivity
import com.dalvarix.screencas.cxtpzs.mirror.activity.VideoAudioPhotoActivity
import com.dalvarix.screencas.cxtpzs.mirror.activity.VideoDetailActivity
import com.github.chrisbanes.photoview.PhotoView
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import unnamed.AudioBean
import unnamed.FileManager
import unnamed.VideoPhotoBean

@RunWith(RobolectricTestRunner::class)
class MediaScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val root = Environment.getExternalStorageDirectory()
    // Schedulers.io() runs when the test says, so the scan's timing is the test's.
    private val io = TestScheduler().also { s -> RxJavaPlugins.setIoSchedulerHandler { s } }

    @After
    fun reset() {
        RxJavaPlugins.reset()
        Glide.tearDown()
    }

    /**
     * Writes each file's own relative name as its content, creating missing folders first; the
     * returned list keeps argument order, which later tests index into.
     */
    private fun make(vararg names: String) = names.map { File(root, it).apply { parentFile!!.mkdirs(); writeText(it) } }

    /**
     * Indexes 0 to 5 pair a root-level and a nested file of each kind, with upper-case extensions
     * on the nested ones; index 6 sits in a dot-folder and index 7 has another extension, and
     * neither shows up in any list below.
     */
    private fun files() = make("b.mp4", "m/A.MKV", "b.jpg", "m/a.PNG", "b.mp3", "m/a.wav", ".x/h.mp4", "n.txt")

    /**
     * Overwrites m/a.PNG with a real 7x5 picture so it decodes, while b.jpg keeps its plain text
     * content.
     */
    private fun png() = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, File(root, "m/a.PNG").outputStream())

    // Glide loads on its own threads and answers on the main looper.
    private fun await(done: () -> Boolean) {
        // Gives up silently after 200 rounds of 20 ms, about four seconds; the assertion that
        // follows then reports the failure.
        var wait = 0
        while (!done() && wait++ < 200) { Thread.sleep(20); idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(type: Int): Activity = Robolectric.buildActivity(VideoAudioPhotoActivity::class.java,
        Intent(app, VideoAudioPhotoActivity::class.java).putExtra("file_type", type)).setup().get()

    /**
     * The adapter is still null before the scan's actions run, which shows the list is filled only
     * from the scan's result.
     */
    private fun open(type: Int) = start(type).also { assertNull(list(it).adapter); io.triggerActions(); idle() }

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.recycler_view)

    private fun row(a: Activity, i: Int) = list(a).getChildAt(i)

    /**
     * Rows without tv_name, such as the single row shown when nothing was found, are read from
     * their first child instead.
     */
    private fun rows(a: Activity) = (0 until list(a).childCount).map {
        (row(a, it).findViewById(R.id.tv_name) ?: (row(a, it) as ViewGroup).getChildAt(0) as TextView).text.toString()
    }

    /**
     * Taps the row's delete icon, answers the dialog it opens with the given button, then idles so
     * the outcome reaches the list.
     */
    private fun delete(a: Activity, i: Int, button: Int) {
        row(a, i).findViewById<View>(R.id.iv_delete).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test
    fun listsEachKindFoundInSharedStorage() {
        files()
        png()
        // Rows are ordered by file name, not path: A.MKV comes before b.mp4 although m/A.MKV sorts
        // after b.mp4 as a path.
        val shown = mapOf(1 to listOf("视频", "A.MKV", "b.mp4"), 2 to listOf("图片", "a.PNG", "b.jpg"), 3 to listOf("音频", "a.wav", "b.mp3"))
        for ((type, texts) in shown) {
            val a = open(type)
            assertEquals(texts, listOf(a.findViewById<TextView>(R.id.tv_title).text) + rows(a))
            // Photos lay out in two columns; the other kinds use one column whether or not their
            // layout manager is a grid.
            assertEquals(if (type == 2) 2 else 1, (list(a).layoutManager as? GridLayoutManager)?.spanCount ?: 1)
            val photo = row(a, 0).findViewById<ImageView>(R.id.iv_photo)
            // For videos and audio the condition holds at once; only the photo list waits for
            // Glide to decode a.PNG.
            await { photo?.drawable != null || type != 2 }
            assertEquals(type == 2, photo?.drawable is BitmapDrawable)
        }
        // A fresh screen whose scan is released only after back was pressed must finish without
        // filling its list.
        val a = start(1)
        a.findViewById<View>(R.id.iv_back).performClick()
        io.triggerActions()
        idle()
        assertTrue(a.isFinishing)
        assertNull(list(a).adapter)
    }

    @Test
    fun tappedVideoPlaysUnderItsName() {
        files()
        val a = open(1)
        // Row 0 is A.MKV, the first name in sort order, and its detail screen must receive both
        // its name and its full path.
        row(a, 0).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(VideoDetailActivity::class.java.name, intent.component!!.className)
        val detail = Robolectric.buildActivity(VideoDetailActivity::class.java, intent).setup().get()
        assertEquals("A.MKV", detail.findViewById<TextView>(R.id.tv_title).text)
        val video = shadowOf(detail.findViewById<VideoView>(R.id.video_view))
        assertEquals(File(root, "m/A.MKV").path, video.videoPath)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
    }

    @Test
    fun tappedPhotoShowsZoomable() {
        files()
        png()
        val a = open(2)
        row(a, 0).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(PictureDetailActivity::class.java.name, intent.component!!.className)
        val photo = Robolectric.buildActivity(PictureDetailActivity::class.java, intent).setup().get()
            .findViewById<PhotoView>(R.id.photo_view)
        // The drawable matching the view's width means Glide has finished fitting the picture to
        // it.
        await { photo.drawable.intrinsicWidth == photo.width }
        // Glide fits the 7x5 picture into the view.
        assertEquals(photo.width * 5f / 7, photo.drawable.intrinsicHeight.toFloat(), 1f)
        // Scales asked for past either end are expected to stop at 5 and at 0.5.
        photo.setScale(9f)
        assertEquals(5f, photo.scale)
        photo.setScale(0.1f)
        assertEquals(0.5f, photo.scale)
    }

    @Test
    fun tappedMusicOpensInAChosenApp() {
        files()
        val a = open(3)
        // As on a device, the chooser always resolves; a player is there only once added.
        fun resolves(intent: Intent, name: String) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "p"; this.name = name } })
        resolves(Intent(Intent.ACTION_CHOOSER), "Chooser")
        row(a, 0).performClick()
        // With only the chooser resolvable, the tap shows a toast and starts nothing, so no
        // chooser opens unless an audio viewer exists.
        assertEquals("没有找到可以打开音频文件的应用", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        resolves(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://${app.packageName}.fileprovider/external/m/a.wav"), "audio/*"), "Player")
        row(a, 0).performClick()
        // The started intent is the chooser; the view intent it wraps carries the read grant the
        // player needs for the content URI.
        val view = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("audio/*", view.type)
        assertEquals("content://${app.packageName}.fileprovider/external/m/a.wav", view.data.toString())
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun deleteAsksFirstThenRemovesFileAndRow() {
        val all = files()
        // Each pair is a kind and the index of its nested file, which sorts first and so is row 0.
        // For photos, index 3 a.PNG goes and b.jpg at index 2 is the row left.
        for ((type, i) in listOf(1 to 1, 2 to 3, 3 to 5)) {
            val a = open(type)
            // Declining leaves the file on disk; confirming deletes it and drops its row.
            delete(a, 0, DialogInterface.BUTTON_NEGATIVE)
            assertTrue(all[i].exists())
            delete(a, 0, DialogInterface.BUTTON_POSITIVE)
            assertFalse(all[i].exists())
            assertEquals(listOf(all[i - 1].name), rows(a))
        }
    }

    @Test
    fun scanFiltersAndFailedDeletesKeepTheRow() {
        val all = files()
        val files = FileManager.getInstance(app)
        // Videos carry type 2 and photos type 1, in the same name order the screens show.
        assertEquals(listOf(VideoPhotoBean(all[1].path, "A.MKV", 2), VideoPhotoBean(all[0].path, "b.mp4", 2)), files.getVideos())
        assertEquals(listOf(1, 1), files.getPhotos().map { it.type })
        assertEquals(listOf(AudioBean(all[5].path, "a.wav"), AudioBean(all[4].path, "b.mp3")), files.getMusics())
        for (type in listOf(1, 3)) {
            val a = open(type)
            // type * 2 - 1 picks index 1, A.MKV, for videos and index 5, a.wav, for audio;
            // removing it behind the screen makes the confirmed delete fail, and the row stays.
            all[type * 2 - 1].delete()
            delete(a, 0, DialogInterface.BUTTON_POSITIVE)
            assertEquals(2, rows(a).size)
        }
        // deleteAudio reports false for a file already gone and true when it removes one.
        assertFalse(files.deleteAudio(AudioBean(all[5].path, "a.wav")))
        assertTrue(files.deleteAudio(AudioBean(all[4].path, "b.mp3")))
        all[2].delete()
        all[3].delete()
        // With both photos gone the list holds one placeholder row that has no tv_name.
        assertEquals(listOf("暂无文件"), rows(open(2)))
    }
}
