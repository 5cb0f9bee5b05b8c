package com.qq.e

import android.app.Activity

/** An activity in one of the ad SDKs' packages. */
class AdActivity : Activity()
