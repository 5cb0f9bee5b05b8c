/*
 * Wraps listeners so that a view answers at most one click per half second. Each call keeps its
 * own last-click time.
 */
package unnamed

import android.os.SystemClock
import android.view.View

/**
 * Click listeners that ignore a repeated click within a short interval.
 */
object ClickHelper {

    private const val INTERVAL_MS = 500L

    @JvmField
    val instance = this

    interface OnClickListener {
        fun onClick()
    }

    interface SafeClickListener : OnClickListener

    fun setOnClickListener(view: View?, listener: OnClickListener) {
        var lastClick = 0L
        view?.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // The interval is measured from the last accepted click: clicks at 1000, 1300 and 1500
            // ms fire at 1000 and 1500.
            if (lastClick == 0L || now - lastClick >= INTERVAL_MS) {
                lastClick = now
                listener.onClick()
            }
        }
    }

    fun setSafeClickListener(view: View?, listener: SafeClickListener) {
        setOnClickListener(view, listener)
    }
}
