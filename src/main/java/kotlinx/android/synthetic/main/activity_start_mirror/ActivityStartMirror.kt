/*
 * Gives every Activity typed properties named after the activity_start_mirror view ids. Each read
 * calls findViewById again without caching, so the properties only find views on an activity that
 * shows that layout.
 */
package kotlinx.android.synthetic.main.activity_start_mirror

import android.app.Activity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dalvarix.screencas.cxtpzs.R

// The views of activity_start_mirror, by their ids.

val Activity.rl_top: RelativeLayout get() = findViewById(R.id.rl_top)
val Activity.iv_back: ImageView get() = findViewById(R.id.iv_back)
val Activity.tv_start: TextView get() = findViewById(R.id.tv_start)
val Activity.tv1: TextView get() = findViewById(R.id.tv1)
val Activity.tv2: TextView get() = findViewById(R.id.tv2)
val Activity.tv3: TextView get() = findViewById(R.id.tv3)
