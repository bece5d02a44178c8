/*
 * Holds the device and SDK identity values sent in an authentication request, with Gson
 * annotations fixing each JSON key. Callers build one with a chain of setters, each of which
 * stores a value and returns the same instance. sdkOrigin and appKey are filled from SdkInfo when
 * the object is constructed, and token starts as an empty string. equals, hashCode and toString
 * each read all twelve fields through their getters, so two requests built from the same values
 * compare equal and hash alike.
 */
package com.obrazo.sdk.cellinfo;

import com.obrazo.sdk.utils.SdkInfo;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthRequest {

    @SerializedName("sdkClientKey")
    @Expose
    private String sdkClientKey;
    @SerializedName("os")
    @Expose
    private String os;
    @SerializedName("deviceBrand")
    @Expose
    private String deviceBrand;
    @SerializedName("deviceModel")
    @Expose
    private String deviceModel;
    @SerializedName("deviceVersion")
    @Expose
    private String deviceVersion;
    /**
     * Starts as an empty string rather than null, so it serializes as an empty JSON string and
     * contributes 0, the hash of "", in hashCode.
     */
    @SerializedName("token")
    @Expose
    private String token = "";
    /**
     * Read from SdkInfo once per instance at construction, so a different value returned by
     * SdkInfo later does not reach objects already built.
     */
    @SerializedName("sdkOrigin")
    @Expose
    private String sdkOrigin = SdkInfo.getSdkOrigin();
    /**
     * Final and assigned from SdkInfo at construction, so it has no setter and Java code cannot
     * reassign it on this object afterwards.
     */
    @SerializedName("appKey")
    @Expose
    private final String appKey = SdkInfo.getAppKey();
    @SerializedName("networkMcc")
    @Expose
    private String networkMcc;
    @SerializedName("appId")
    @Expose
    private String appId;
    @SerializedName("tac")
    @Expose
    private String tac;
    @SerializedName("mobileClientId")
    @Expose
    private String mobileClientId;


    /**
     * Like every setter here, returns this so calls chain, e.g. new
     * AuthRequest().setAppId(a).setOs(b).setTac(c).
     */
    public AuthRequest setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getAppId() {
        return this.appId;
    }

    /**
     * equals calls other.canEqual(this), so a subclass that overrides this to accept only its own
     * type keeps equality symmetric with plain AuthRequest objects.
     */
    protected boolean canEqual(Object other) {
        return other instanceof AuthRequest;
    }

    public AuthRequest setSdkClientKey(String sdkClientKey) {
        this.sdkClientKey = sdkClientKey;
        return this;
    }

    public String getAppKey() {
        return appKey;
    }

    public AuthRequest setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
        return this;
    }

    public String getSdkClientKey() {
        return sdkClientKey;
    }

    public AuthRequest setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
        return this;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public AuthRequest setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
        return this;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * Fields are compared one by one, returning false at the first difference. A null field equals
     * only null on the other side, and a null argument fails the instanceof check. The type check
     * and canEqual both run before any field is read.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AuthRequest)) return false;
        AuthRequest other = (AuthRequest) o;
        if (!other.canEqual(this)) return false;
        // mobileClientId is compared first although it is declared last; the order only decides
        // which mismatch ends the check, not the result.
        Object this$mobileClientId = this.getMobileClientId();
        Object other$mobileClientId = other.getMobileClientId();
        if (this$mobileClientId == null ? other$mobileClientId != null : !this$mobileClientId.equals(other$mobileClientId))
            return false;
        Object this$sdkClientKey = this.getSdkClientKey();
        Object other$sdkClientKey = other.getSdkClientKey();
        if (this$sdkClientKey == null ? other$sdkClientKey != null : !this$sdkClientKey.equals(other$sdkClientKey))
            return false;
        Object this$os = this.getOs();
        Object other$os = other.getOs();
        if (this$os == null ? other$os != null : !this$os.equals(other$os)) return false;
        Object this$deviceBrand = this.getDeviceBrand();
        Object other$deviceBrand = other.getDeviceBrand();
        if (this$deviceBrand == null ? other$deviceBrand != null : !this$deviceBrand.equals(other$deviceBrand))
            return false;
        Object this$deviceModel = this.getDeviceModel();
        Object other$deviceModel = other.getDeviceModel();
        if (this$deviceModel == null ? other$deviceModel != null : !this$deviceModel.equals(other$deviceModel))
            return false;
        Object this$deviceVersion = this.getDeviceVersion();
        Object other$deviceVersion = other.getDeviceVersion();
        if (this$deviceVersion == null ? other$deviceVersion != null : !this$deviceVersion.equals(other$deviceVersion))
            return false;
        Object this$token = this.getToken();
        Object other$token = other.getToken();
        if (this$token == null ? other$token != null : !this$token.equals(other$token)) return false;
        Object this$sdkOrigin = this.getSdkOrigin();
        Object other$sdkOrigin = other.getSdkOrigin();
        if (this$sdkOrigin == null ? other$sdkOrigin != null : !this$sdkOrigin.equals(other$sdkOrigin))
            return false;
        // The local names say clientKey, but the value compared here is appKey.
        Object this$clientKey = this.getAppKey();
        Object other$clientKey = other.getAppKey();
        if (this$clientKey == null ? other$clientKey != null : !this$clientKey.equals(other$clientKey))
            return false;
        Object this$networkMcc = this.getNetworkMcc();
        Object other$networkMcc = other.getNetworkMcc();
        if (this$networkMcc == null ? other$networkMcc != null : !this$networkMcc.equals(other$networkMcc))
            return false;
        Object this$appId = this.getAppId();
        Object other$appId = other.getAppId();
        if (this$appId == null ? other$appId != null : !this$appId.equals(other$appId)) return false;
        Object this$tac = this.getTac();
        Object other$tac = other.getTac();
        if (this$tac == null ? other$tac != null : !this$tac.equals(other$tac)) return false;
        return true;
    }


    public AuthRequest setMobileClientId(String mobileClientId) {
        this.mobileClientId = mobileClientId;
        return this;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }


    public AuthRequest setNetworkMcc(String networkMcc) {
        this.networkMcc = networkMcc;
        return this;
    }

    public String getMobileClientId() {
        return mobileClientId;
    }


    public AuthRequest setOs(String os) {
        this.os = os;
        return this;
    }

    public String getNetworkMcc() {
        return networkMcc;
    }

    /**
     * Starts at 1 and, for each field in the same order as equals, multiplies by 59 and adds the
     * field's hash, or 43 when the field is null. With mobileClientId and sdkClientKey both null,
     * the first two steps give 1*59+43 = 102, then 102*59+43 = 6061; later overflow simply wraps
     * in int arithmetic.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $mobileClientId = this.getMobileClientId();
        result = result * PRIME + ($mobileClientId == null ? 43 : $mobileClientId.hashCode());
        Object $sdkClientKey = this.getSdkClientKey();
        result = result * PRIME + ($sdkClientKey == null ? 43 : $sdkClientKey.hashCode());
        Object $os = this.getOs();
        result = result * PRIME + ($os == null ? 43 : $os.hashCode());
        Object $deviceBrand = this.getDeviceBrand();
        result = result * PRIME + ($deviceBrand == null ? 43 : $deviceBrand.hashCode());
        Object $deviceModel = this.getDeviceModel();
        result = result * PRIME + ($deviceModel == null ? 43 : $deviceModel.hashCode());
        Object $deviceVersion = this.getDeviceVersion();
        result = result * PRIME + ($deviceVersion == null ? 43 : $deviceVersion.hashCode());
        Object $token = this.getToken();
        result = result * PRIME + ($token == null ? 43 : $token.hashCode());
        Object $sdkOrigin = this.getSdkOrigin();
        result = result * PRIME + ($sdkOrigin == null ? 43 : $sdkOrigin.hashCode());
        Object $clientKey = this.getAppKey();
        result = result * PRIME + ($clientKey == null ? 43 : $clientKey.hashCode());
        Object $networkMcc = this.getNetworkMcc();
        result = result * PRIME + ($networkMcc == null ? 43 : $networkMcc.hashCode());
        Object $appId = this.getAppId();
        result = result * PRIME + ($appId == null ? 43 : $appId.hashCode());
        Object $tac = this.getTac();
        result = result * PRIME + ($tac == null ? 43 : $tac.hashCode());
        return result;
    }

    public AuthRequest setTac(String tac) {
        this.tac = tac;
        return this;
    }

    public String getOs() {
        return os;
    }

    public String getSdkOrigin() {
        return sdkOrigin;
    }

    public String getTac() {
        return tac;
    }

    public String getToken() {
        return this.token;
    }

    /**
     * The text is labelled AuthRequestModel and prints sdkClientKey under the name clientKey, so
     * searches in logs must use those labels. The token and both keys appear in full.
     */
    public String toString() {
        return "AuthRequestModel(mobileClientId=" + this.getMobileClientId() + ", clientKey=" + this.getSdkClientKey() + ", os=" + this.getOs() + ", deviceBrand=" + this.getDeviceBrand() + ", deviceModel=" + this.getDeviceModel() + ", deviceVersion=" + this.getDeviceVersion() + ", token=" + this.getToken() + ", sdkOrigin=" + this.getSdkOrigin() + ", appKey=" + this.getAppKey() + ", networkMcc=" + this.getNetworkMcc() + ", appId=" + this.getAppId() + ", tac=" + this.getTac() + ")";
    }
}
