// Stand-in for Anko's start-activity helper (not served): starts the activity with the given extras.
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent

object vf4 {

    fun k(context: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        val intent = Intent(context, activity)
        for ((key, value) in params) {
            // Casts every value to String?, where Anko puts each value by its type.
            intent.putExtra(key, value as String?)
        }
        context.startActivity(intent)
    }
}
