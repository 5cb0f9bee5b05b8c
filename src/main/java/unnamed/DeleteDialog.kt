/*
 * Builds a new AlertDialog on each show. The listener read at confirm time is the latest one set;
 * with none set, confirming does nothing but close the dialog.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context

/** Asks before a file is deleted; confirm calls the listener, cancel only closes. */
class DeleteDialog(private val context: Context) {

    interface OnConfirmListener {
        fun onConfirm()
    }

    private var listener: OnConfirmListener? = null

    fun setOnConfirmListener(listener: OnConfirmListener) {
        this.listener = listener
    }

    fun show() {
        AlertDialog.Builder(context)
            .setMessage("确定删除该文件吗？")
            .setPositiveButton("删除") { _, _ -> listener?.onConfirm() }
            .setNegativeButton("取消", null)
            .show()
    }
}
