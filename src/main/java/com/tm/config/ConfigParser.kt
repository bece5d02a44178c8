package com.tm.config

import com.tm.consent.DataCodec
import com.tm.consent.SdkBootstrap
import com.tm.monitoring.Monitor
import org.json.JSONObject

/**
 * Class to handle creation of [SdkConfig]s from incoming JSONs.
 */
class ConfigParser {

    /**
     * Converts a valid [JSONObject] with known keys stored in [SdkConfig.defaults] into a
     * [SdkConfig] instance.
     */
    fun parse(json: JSONObject): SdkConfig {
        // Keys missing from the JSON keep the values SdkConfig starts with; only keys present are
        // overwritten.
        val config = SdkConfig()

        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Each key is read in its own try, so a wrongly typed value is logged and skipped
            // while the remaining keys still load.
            try {
                when {
                    key == "core.permissions" -> config.traceSettings.load(json.getJSONObject(key))
                    key == "core.st.config" -> config.extraConfig.load(json.getJSONObject(key))
                    SdkConfig.defaults.containsKey(key) -> readTypedValue(key, config, json)
                    // Keys with the "header." prefix are accepted silently so they are not
                    // reported as unknown.
                    key.startsWith("header.") -> {
                    }
                    else -> SdkBootstrap.Logger.log(
                        SdkBootstrap.Logger.LogCategory.CONFIGURATION, "Found unknown key: $key."
                    )
                }
            } catch (e: Exception) {
                Monitor.logError(e)
            }
        }

        return config
    }

    private fun readTypedValue(key: String, config: SdkConfig, json: JSONObject) {
        when (SdkConfig.defaults[key]) {
            SdkConfig.ValueType.STRING -> config.put(key, json.getString(key))
            // Booleans arrive as integers: 0 is false, any other number is true, so 2 or -1 also
            // give true.
            SdkConfig.ValueType.BOOLEAN -> config.put(key, json.getInt(key) != 0)
            SdkConfig.ValueType.INT -> config.put(key, json.getInt(key))
            SdkConfig.ValueType.LONG -> config.put(key, json.getLong(key))
            SdkConfig.ValueType.DOUBLE -> config.put(key, json.getDouble(key))
            // A null result from getStringArray leaves the key at its default instead of storing
            // null.
            SdkConfig.ValueType.STRING_ARRAY -> DataCodec.getStringArray(json, key, null)?.also {
                config.put(key, it)
            }
            else -> SdkBootstrap.Logger.log(
                SdkBootstrap.Logger.LogCategory.CONFIGURATION,
                "Found unknown data type in config: ${SdkConfig.defaults[key]}."
            )
        }
    }

    companion object

}
