/*
 * Decides which service types an operator or cell is attributed to on a multi-SIM device. When the
 * dual-SIM monitor reports multi-SIM active, SDK 24 and above match the MCC+MNC string against the
 * data and voice network sources, and lower levels match MCC and MNC against the cached SimInfo
 * list and its default flags. Otherwise, or with no monitor, both VOICE and DATA are returned.
 */
package com.tm.sim;

import com.tm.radio.CellEvent;
import com.tm.monitoring.Monitor;
import com.tm.network.OperatorIdentity;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.TelephonySource;

import java.util.HashSet;

public class ServiceTypeResolver {


    /**
     * On SDK 24 and above the result can be empty when neither network source reports this
     * operator; the lower-level path never returns an empty set.
     */
    public static HashSet<CellEvent.CellEventType> getServiceTypes(OperatorIdentity operatorId) {
        HashSet<CellEvent.CellEventType> serviceTypes = new HashSet<>();
        DualSimMonitor dualSimMonitor = Monitor.getInstance().getDualSimMonitor();
        if (dualSimMonitor != null && dualSimMonitor.isDualSimActive()) {
            if(ServiceRegistry.getSdkVersion() >= 24) {
                return getServiceTypesForOperator(operatorId.getMccMnc());
            } else {
                return getServiceTypesForCell(operatorId.getMcc(), operatorId.getMnc());
            }
        } else {
            serviceTypes.add(CellEvent.CellEventType.VOICE);
            serviceTypes.add(CellEvent.CellEventType.DATA);
        }
        return serviceTypes;
    }

    /**
     * Each type is added only when its network source exists and reports exactly the same operator
     * string, so one operator serving both data and voice yields both types.
     */
    private static HashSet<CellEvent.CellEventType> getServiceTypesForOperator(String mccMnc) {
        HashSet<CellEvent.CellEventType> serviceTypes = new HashSet<>();
        TelephonySource dataNetwork = ServiceRegistry.getDataNetwork();
        if(dataNetwork != null && mccMnc.equals(dataNetwork.getNetworkOperator())){
            serviceTypes.add(CellEvent.CellEventType.DATA);
        }
        TelephonySource voiceNetwork = ServiceRegistry.getVoiceNetwork();
        if(voiceNetwork != null && mccMnc.equals(voiceNetwork.getNetworkOperator())){
            serviceTypes.add(CellEvent.CellEventType.VOICE);
        }

        return serviceTypes;

    }


    /**
     * Only entries whose MCC and MNC both match contribute; if none match, VOICE and DATA are
     * returned as a fallback.
     */
    private static HashSet<CellEvent.CellEventType> getServiceTypesForCell(int mcc, int mnc) {
        DualSimMonitor dualSimMonitor = Monitor.getInstance().getDualSimMonitor();
        HashSet<CellEvent.CellEventType> serviceTypes = new HashSet<>();

        if (dualSimMonitor != null) {
            for (SimInfo simInfo : dualSimMonitor.getSimInfos()) {
                if(simInfo.getMcc() == mcc && simInfo.getMnc() == mnc) {
                    if(simInfo.isDefaultData()){
                        serviceTypes.add(CellEvent.CellEventType.DATA);
                    }
                    // VOICE is also given when no cached SIM is default voice. Example: a matching
                    // SIM that is neither default while another SIM is default voice adds nothing
                    // here, so the set becomes {NOT_IN_SERVICE} and the fallback below is skipped.
                    if(simInfo.isDefaultVoice() || !dualSimMonitor.hasServiceType(CellEvent.CellEventType.VOICE)){
                        serviceTypes.add(CellEvent.CellEventType.VOICE);
                    }
                    if (serviceTypes.isEmpty()) {
                        serviceTypes.add(CellEvent.CellEventType.NOT_IN_SERVICE);
                    }
                }
            }
        }
        if(serviceTypes.isEmpty()){
            serviceTypes.add(CellEvent.CellEventType.VOICE);
            serviceTypes.add(CellEvent.CellEventType.DATA);
        }

        return serviceTypes;

    }

}
