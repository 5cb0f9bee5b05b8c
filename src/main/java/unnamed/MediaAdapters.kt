/*
 * Binds VideoPhotoBean and AudioBean lists to rows through BaseQuickAdapter. Only names are bound
 * here, plus the picture itself for photos.
 */
package unnamed

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalvarix.screencas.cxtpzs.R

/** Rows of videos: the name, the delete and the cast button. */
open class VideoAdapter(layout: Int = R.layout.item_media) : BaseQuickAdapter<VideoPhotoBean, BaseViewHolder>(layout) {

    init {
        // Registering these ids routes taps on the delete and cast buttons to the adapter's child
        // click listener.
        addChildClickViewIds(R.id.iv_delete, R.id.tv_tp_btn)
    }

    override fun convert(holder: BaseViewHolder, item: VideoPhotoBean) {
        holder.setText(R.id.tv_name, item.name)
    }
}

/** Cells of photos: the photo itself, its name, the delete and the cast button. */
class PictureAdapter : VideoAdapter(R.layout.item_picture) {

    /**
     * item_picture must also hold tv_name, iv_delete and tv_tp_btn, because the superclass binds
     * and registers them.
     */
    override fun convert(holder: BaseViewHolder, item: VideoPhotoBean) {
        super.convert(holder, item)
        ImageLoader.with().load(item.path).centerCrop().into(holder.getView(R.id.iv_photo))
    }
}

class AudioAdapter : BaseQuickAdapter<AudioBean, BaseViewHolder>(R.layout.item_media) {

    init {
        addChildClickViewIds(R.id.iv_delete, R.id.tv_tp_btn)
    }

    override fun convert(holder: BaseViewHolder, item: AudioBean) {
        holder.setText(R.id.tv_name, item.name)
    }
}
