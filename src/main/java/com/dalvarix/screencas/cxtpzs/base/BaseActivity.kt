/*
 * Fixes the order in which every screen starts. The layout is set before initView runs, so
 * initView can find its views. initData runs after initView, so it can use what initView prepared.
 * Permission answers go to PermissionHelper, which runs the action waiting on that request code.
 */
package com.dalvarix.screencas.cxtpzs.base

import android.app.Activity
import android.os.Bundle
import android.view.View
import unnamed.PermissionHelper

/**
 * Every screen: sets the layout from setLayoutId(), then runs initView() and initData().
 */
abstract class BaseActivity : Activity() {

    abstract fun setLayoutId(): Int

    abstract fun initView(savedInstanceState: Bundle?)

    abstract fun initData()

    open fun clearViewCache() {
    }

    /**
     * Looks the view up again on every call; nothing is cached here.
     */
    open fun findViewCached(id: Int): View? {
        return findViewById(id)
    }

    open fun findCachedView(id: Int): View? {
        return findViewCached(id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(setLayoutId())
        initView(savedInstanceState)
        initData()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.onRequestPermissionsResult(requestCode, grantResults)
    }
}
