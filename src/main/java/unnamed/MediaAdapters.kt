package unnamed

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalvarix.screencas.cxtpzs.R

/** Rows of videos: the name, the delete and the cast button. */
open class VideoAdapter : BaseQuickAdapter<VideoPhotoBean, BaseViewHolder>(R.layout.item_media) {

    init {
        addChildClickViewIds(R.id.iv_delete, R.id.tv_tp_btn)
    }

    override fun convert(holder: BaseViewHolder, item: VideoPhotoBean) {
        holder.setText(R.id.tv_name, item.name)
    }
}

class PictureAdapter : VideoAdapter()

class AudioAdapter : BaseQuickAdapter<AudioBean, BaseViewHolder>(R.layout.item_media) {

    init {
        addChildClickViewIds(R.id.iv_delete, R.id.tv_tp_btn)
    }

    override fun convert(holder: BaseViewHolder, item: AudioBean) {
        holder.setText(R.id.tv_name, item.name)
    }
}
