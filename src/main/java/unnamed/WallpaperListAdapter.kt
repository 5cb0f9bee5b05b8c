/*
 * Shows one picture per wallpaper, loaded from its URL as a centre-cropped bitmap. setData copies
 * the list, so later changes to the caller's list do not appear until it is set again.
 */
package unnamed

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dalvarix.screencas.cxtpzs.R
import com.dalvarix.screencas.cxtpzs.bean.WallPaperBean

/** The pictures of a wallpaper category; a tap hands its bean to itemClickAction. */
class WallpaperListAdapter : RecyclerView.Adapter<WallpaperListAdapter.Holder>() {

    private val items = mutableListOf<WallPaperBean>()
    var itemClickAction: ((WallPaperBean) -> Unit)? = null

    class Holder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    fun setData(list: List<WallPaperBean>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // The root of item_wallpaper must be an ImageView; otherwise the cast fails.
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_wallpaper, parent, false) as ImageView)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = items[position]
        ImageLoader.with().load(bean.url).asBitmap().centerCrop().into(holder.imageView)
        // The listener is replaced on every bind, so a recycled row reports its current bean. A
        // null action ignores taps.
        holder.imageView.setOnClickListener { itemClickAction?.invoke(bean) }
    }

    override fun getItemCount(): Int = items.size
}
