/*
 * Holds process-wide cast state: one UPnP service, started on first request, and the chosen
 * renderer, which stays null until one is picked.
 */
package unnamed

import org.jupnp.DefaultUpnpServiceConfiguration
import org.jupnp.UpnpService
import org.jupnp.UpnpServiceImpl
import org.jupnp.model.meta.Device

/**
 * The app's one UPnP service, started when first needed, and the renderer chosen to cast to.
 */
object CastDeviceManager {

    private var upnpService: UpnpService? = null
    private var device: Device<*, *, *>? = null

    @Synchronized
    fun getUpnpService(): UpnpService {
        // startup runs before the field is set, so a failing startup leaves the field null and the
        // next call tries again.
        return upnpService ?: UpnpServiceImpl(object : DefaultUpnpServiceConfiguration(false) {}).also {
            it.startup()
            upnpService = it
        }
    }

    fun getDevice(): Device<*, *, *>? = device

    fun setDevice(device: Device<*, *, *>?) {
        this.device = device
    }
}
