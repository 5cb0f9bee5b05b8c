/*
 * Shows the media renderers in the shared UPnP registry and keeps the list current. A registry
 * listener rebuilds the list whenever a device is added or removed, and a search asks the network
 * for more. Tapping a row stores that device in CastDeviceManager and closes the screen; going
 * back closes it without choosing. The listener is removed when the screen is destroyed.
 */
package com.dalvarix.screencas.cxtpzs.mirror.activity

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import com.dalvarix.screencas.cxtpzs.R
import com.dalvarix.screencas.cxtpzs.base.BaseActivity
import org.jupnp.model.message.header.UDADeviceTypeHeader
import org.jupnp.model.meta.Device
import org.jupnp.model.types.UDADeviceType
import org.jupnp.registry.DefaultRegistryListener
import org.jupnp.registry.Registry
import unnamed.CastDeviceManager
import unnamed.StatusBarUtils

/**
 * Lists the TVs (DLNA media renderers) that the UPnP service finds; a tap chooses one to cast to.
 */
class ConnectMirrorActivity : BaseActivity() {

    private val rendererType = UDADeviceType("MediaRenderer")
    private val devices = mutableListOf<Device<*, *, *>>()
    private lateinit var adapter: ArrayAdapter<String>

    /**
     * The registry calls these off the main thread, so refresh is posted to the main thread, where
     * the adapter may be touched.
     */
    private val registryListener = object : DefaultRegistryListener() {
        override fun deviceAdded(registry: Registry, device: Device<*, *, *>) = runOnUiThread { refresh() }

        override fun deviceRemoved(registry: Registry, device: Device<*, *, *>) = runOnUiThread { refresh() }
    }

    override fun setLayoutId(): Int {
        return R.layout.activity_connect_mirror
    }

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtils.setTitleBar(this, findViewById<RelativeLayout>(R.id.rl_top))
        StatusBarUtils.setStatusBarMode(this, true)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        val listView = findViewById<ListView>(R.id.lv_device)
        listView.adapter = adapter
        // devices and the adapter are rebuilt together in the same order, so position indexes the
        // device shown in that row.
        listView.setOnItemClickListener { _, _, position, _ ->
            CastDeviceManager.setDevice(devices[position])
            finish()
        }
    }

    override fun initData() {
        val upnpService = CastDeviceManager.getUpnpService()
        // Listening before the first refresh and the search means a renderer found in between
        // still triggers a refresh.
        upnpService.registry.addListener(registryListener)
        refresh()
        upnpService.controlPoint.search(UDADeviceTypeHeader(rendererType))
    }

    private fun refresh() {
        devices.clear()
        devices.addAll(CastDeviceManager.getUpnpService().registry.getDevices(rendererType))
        adapter.clear()
        // A device with no details falls back to its display string.
        adapter.addAll(devices.map { it.details?.friendlyName ?: it.displayString })
    }

    override fun onDestroy() {
        super.onDestroy()
        CastDeviceManager.getUpnpService().registry.removeListener(registryListener)
    }
}
