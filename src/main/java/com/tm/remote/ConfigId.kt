/*
 * Parses a positive "configId" from JSON; a missing, zero, negative or non-numeric value yields a
 * ConfigId holding -1.
 */
package com.tm.remote

import org.json.JSONObject

class ConfigId(var configId: Long = -1) {

    companion object ConfigIdFactory {
        @JvmStatic
        fun parse(jsonObject: JSONObject): ConfigId {
            val configData = ConfigId()
            if (jsonObject.has("configId")) {
                configData.configId = jsonObject.optLong("configId", 0)
            }
            // Zero here also covers optLong's fallback for a non-numeric value.
            if (configData.configId <= 0) {
                return ConfigId()
            }

            return configData
        }
    }
}
