/*
 * Keeps a name, a proxy string and an integer auth type, compares instances by all three, and
 * writes them as one text record into a StringBuilder. The setters replace the fields directly;
 * name and proxy start empty and the auth type starts at 2.
 */
package com.tm.consent;

public class ApnConfig {
    private String apnName = "";
    private String apnProxy = "";
    private int authType = 2;

    public void setApnName(String name) {
        apnName = name;
    }

    public void setApnProxy(String proxy) {
        apnProxy = proxy;
    }

    public void setAuthType(int auth) {
        authType = auth;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares, so equal instances hash alike; the
        // name and proxy must be non-null here.
        int result = 17 + apnName.hashCode();
        result = 31 * result + apnProxy.hashCode();
        result = 13 * result + authType;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean retVal = true;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ApnConfig)) {
            return false;
        }
        ApnConfig apnConfig = (ApnConfig) obj;
        if (!apnName.equals(apnConfig.apnName)
                || !apnProxy.equals(apnConfig.apnProxy)
                || authType != apnConfig.authType) {
            retVal = false;
        }
        return retVal;
    }

    public void appendTo(StringBuilder sb, int num) {
        sb.append("APN");
        sb.append(num);
        sb.append('{');
        // Braces inside the strings become parentheses so they cannot close the record early, e.g.
        // name "a{b}", empty proxy, auth 2 and num 1 give APN1{a(b)||2}.
        sb.append(apnName != null ? apnName.replace('{', '(').replace('}', ')') : "");
        sb.append('|');
        sb.append(apnProxy != null ? apnProxy.replace('{', '(').replace('}', ')') : "");
        sb.append('|');
        sb.append(authType);
        sb.append('}');
    }
}
