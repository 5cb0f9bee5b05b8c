/*
 * Shows short toasts on the application context. showError and ToastHelper.show give the same
 * toast as show.
 */
package unnamed

import android.widget.Toast
import com.dalvarix.screencas.cxtpzs.app.AppContext

object ToastUtils {

    @JvmStatic
    fun show(message: String) {
        Toast.makeText(AppContext.get(), message, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showError(message: String) {
        show(message)
    }
}

object ToastHelper {

    fun show(message: String) {
        ToastUtils.show(message)
    }
}
