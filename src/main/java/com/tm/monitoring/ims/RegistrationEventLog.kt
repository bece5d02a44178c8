package com.tm.monitoring.ims

import android.telephony.ims.ImsReasonInfo
import android.telephony.ims.RegistrationManager
import com.tm.monitoring.ims.ImsRegistrationEvent.RegistrationEventType
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps every IMS registration event reported since the last [clear]. Callbacks arrive on an
 * executor thread while the list is read on another, hence the copy-on-write list.
 */
internal class RegistrationEventLog : RegistrationManager.RegistrationCallback() {

    /**
     * A read sees the list as it was when its iteration began; events added meanwhile show up on
     * the next read.
     */
    val events: MutableList<ImsRegistrationEvent> = CopyOnWriteArrayList()

    override fun onRegistered(imsTransportType: Int) {
        events.add(ImsRegistrationEvent(RegistrationEventType.ON_REGISTERED, imsTransportType))
    }

    override fun onRegistering(imsTransportType: Int) {
        events.add(ImsRegistrationEvent(RegistrationEventType.ON_REGISTERING, imsTransportType))
    }

    /**
     * This callback gives no transport type, so the event holds only the reason.
     */
    override fun onUnregistered(info: ImsReasonInfo) {
        events.add(ImsRegistrationEvent(RegistrationEventType.ON_UNREGISTERED, info))
    }

    /**
     * The only event that holds both a transport type and a reason.
     */
    override fun onTechnologyChangeFailed(imsTransportType: Int, info: ImsReasonInfo) {
        events.add(ImsRegistrationEvent(RegistrationEventType.ON_TECHNOLOGY_CHANGE_FAILED, imsTransportType, info))
    }

    /**
     * Empties the same list in place, so anyone holding events keeps a valid list, now empty.
     */
    fun clear() {
        events.clear()
    }
}
