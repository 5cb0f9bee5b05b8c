// Stand-in for a DLNA TV (a UPnP MediaRenderer): keeps the URI, metadata, play state and volume it is told; fetches nothing.
package dlna

import java.util.UUID
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder
import org.jupnp.binding.annotations.UpnpAction
import org.jupnp.binding.annotations.UpnpInputArgument
import org.jupnp.binding.annotations.UpnpOutputArgument
import org.jupnp.binding.annotations.UpnpService
import org.jupnp.binding.annotations.UpnpServiceId
import org.jupnp.binding.annotations.UpnpServiceType
import org.jupnp.binding.annotations.UpnpStateVariable
import org.jupnp.model.DefaultServiceManager
import org.jupnp.model.meta.DeviceDetails
import org.jupnp.model.meta.DeviceIdentity
import org.jupnp.model.meta.LocalDevice
import org.jupnp.model.meta.LocalService
import org.jupnp.model.types.UDADeviceType
import org.jupnp.model.types.UDN
import org.jupnp.model.types.UnsignedIntegerFourBytes
import org.jupnp.model.types.UnsignedIntegerTwoBytes
import org.jupnp.support.avtransport.AVTransportErrorCode
import org.jupnp.support.avtransport.AVTransportException
import org.jupnp.support.model.TransportState.PAUSED_PLAYBACK
import org.jupnp.support.model.TransportState.PLAYING
import org.jupnp.support.model.TransportState.STOPPED

/** A MediaRenderer device; a run adds [device] to the app's registry (CastDeviceManager.getUpnpService()). */
class StandInTv(details: DeviceDetails) {
    private val av = bind(AVTransport::class.java)
    private val rc = bind(RenderingControl::class.java)
    val device = LocalDevice(DeviceIdentity(UDN(UUID.randomUUID())), UDADeviceType("MediaRenderer"), details, arrayOf(av, rc))
    val transport: AVTransport get() = av.manager.implementation
    val rendering: RenderingControl get() = rc.manager.implementation

    private fun <T> bind(type: Class<T>) =
        (AnnotationLocalServiceBinder().read(type) as LocalService<T>).also { it.manager = DefaultServiceManager(it, type) }
}

@UpnpService(serviceId = UpnpServiceId("AVTransport"), serviceType = UpnpServiceType("AVTransport"))
class AVTransport {
    @field:UpnpStateVariable var instanceID = UnsignedIntegerFourBytes(0)
    @field:UpnpStateVariable var currentURI: String? = null
    @field:UpnpStateVariable var currentURIMetaData: String? = null
    @field:UpnpStateVariable var speed = "1"
    @field:UpnpStateVariable var currentTransportState = STOPPED.name
    @field:UpnpStateVariable var currentTransportStatus = "OK"
    @field:UpnpStateVariable var currentSpeed = "1"

    @UpnpAction
    fun setAVTransportURI(@UpnpInputArgument(name = "InstanceID") id: UnsignedIntegerFourBytes,
                          @UpnpInputArgument(name = "CurrentURI") uri: String,
                          @UpnpInputArgument(name = "CurrentURIMetaData") metaData: String?) {
        // InstanceID is ignored here as in every action, where a UPnP renderer rejects an unknown
        // instance with an error.
        currentURI = uri
        currentURIMetaData = metaData
    }

    @UpnpAction(out = [UpnpOutputArgument(name = "CurrentTransportState"), UpnpOutputArgument(name = "CurrentTransportStatus"),
        UpnpOutputArgument(name = "CurrentSpeed")])
    fun getTransportInfo(@UpnpInputArgument(name = "InstanceID") id: UnsignedIntegerFourBytes) {
    }

    @UpnpAction
    fun play(@UpnpInputArgument(name = "InstanceID") id: UnsignedIntegerFourBytes, @UpnpInputArgument(name = "Speed") speed: String) {
        if (currentURI == null) throw AVTransportException(AVTransportErrorCode.NO_CONTENTS)
        // The Speed argument is ignored and speed stays "1", where a UPnP renderer plays at the
        // requested rate.
        currentTransportState = PLAYING.name
    }

    @UpnpAction
    fun pause(@UpnpInputArgument(name = "InstanceID") id: UnsignedIntegerFourBytes) {
        if (currentTransportState != PLAYING.name) throw AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE)
        currentTransportState = PAUSED_PLAYBACK.name
    }

    @UpnpAction
    fun stop(@UpnpInputArgument(name = "InstanceID") id: UnsignedIntegerFourBytes) {
        currentTransportState = STOPPED.name
    }
}

@UpnpService(serviceId = UpnpServiceId("RenderingControl"), serviceType = UpnpServiceType("RenderingControl"))
class RenderingControl {
    @field:UpnpStateVariable var instanceID = UnsignedIntegerFourBytes(0)
    @field:UpnpStateVariable var channel = "Master"
    @field:UpnpStateVariable var volume = UnsignedIntegerTwoBytes(20)

    @UpnpAction
    fun setVolume(@UpnpInputArgument(name = "InstanceID") id: UnsignedIntegerFourBytes, @UpnpInputArgument(name = "Channel") channel: String,
                  @UpnpInputArgument(name = "DesiredVolume") volume: UnsignedIntegerTwoBytes) {
        // Ignores Channel and checks no range, so any two-byte value is kept as the volume.
        this.volume = volume
    }

    @UpnpAction(out = [UpnpOutputArgument(name = "CurrentVolume")])
    fun getVolume(@UpnpInputArgument(name = "InstanceID") id: UnsignedIntegerFourBytes, @UpnpInputArgument(name = "Channel") channel: String) {
    }
}
