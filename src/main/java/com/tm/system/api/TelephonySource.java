/*
 * Declares telephony access covering operator, SIM and network identity strings, and network and
 * data state. It also covers cell location and cell info, call control and phone state listening.
 * getTelephonyForSlot returns another TelephonySource for a slot index, so per-slot queries use
 * this same interface.
 */
package com.tm.system.api;

import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;

import com.tm.radio.CellLocationInfo;
import com.tm.qos.ServiceStateInfo;

import java.util.List;
import java.util.concurrent.Executor;

public interface TelephonySource {
    CharSequence getOperatorAlphaLong();

    String getDeviceId();

    String getSubscriberId();

    String getSubscriberId(int subscriptionId);
    TelephonySource getTelephonyForSlot(int slotIndex);

    void listen(PhoneStateListener listener, int events);

    boolean isSimReady();
    int getSimState();
    String getSimOperator();
    String getImei(int slotIndex);
    String getSimCountryIso();
    String getTypeAllocationCode(int slotIndex);
    String getSimOperatorName();

    boolean isMultiSim();

    String getNetworkCountryIso();
    String getNetworkOperator();
    String getNetworkOperatorName();

    String getCarrierName();
    String getLine1Number();
    String getSimSerial();
    int getPhoneType();
    
    String getImei();
    String getVoiceNetworkType();
    int getNetworkType();
    int getDataNetworkType();

    int getDataActivity();
    boolean isDataEnabled();

    /**
     * Returns a boxed Boolean, unlike the other checks, so an implementation may return null here.
     */
    Boolean isRoaming();

    int getSubscriptionId();
    CellLocationInfo getServingCellLocation();

    boolean isVoiceCapable();

    /**
     * Whether the IMS (MmTel) state of the subscription may be read.
     */
    boolean isImsAccessAllowed();

    int getCallState();

    /**
     * Starts an outgoing call to the number; only possible up to SDK 26.
     */
    void dial(String number);

    /**
     * Ends the active call; only possible up to SDK 26.
     */
    void endCall();

    void requestCellUpdate();
    ServiceStateInfo getServiceState();
    void setOperatorName(String operatorName);

    void registerCallback();

    List<CellInfo> getCellInfoList();
    List<CellInfo> getAllCellInfo();

    /**
     * Results arrive through the callback on the given executor rather than as a return value.
     */
    void requestAllCellInfo(Executor executor, CellInfoCallback callback);

    /**
     * Receives the cell list produced by requestAllCellInfo.
     */
    interface CellInfoCallback {
        void onCellInfoChanged(List<CellInfo> cellInfos);
    }
}
