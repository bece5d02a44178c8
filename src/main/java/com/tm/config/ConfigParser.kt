/*
 * Builds a NetPerformConfig from a JSON object by walking its keys one at a time. The two
 * nested-object keys go to the trace settings and the extra config, and keys listed in the
 * defaults table are read by readTypedValue with the type that table gives. Keys starting with
 * "header." are skipped, and any other key is logged as unknown. A failure on one key is logged
 * and does not stop the keys after it.
 */
package com.tm.config

import com.tm.consent.DataCodec
import com.tm.consent.NetPerformBootstrap
import com.tm.monitoring.Monitor
import org.json.JSONObject

/**
 * Class to handle creation of [NetPerformConfig]s from incoming JSONs.
 */
class ConfigParser {

    /**
     * Converts a valid [JSONObject] with known keys stored in [NetPerformConfig.defaults] into a
     * [NetPerformConfig] instance.
     */
    fun parse(json: JSONObject): NetPerformConfig {
        // Keys missing from the JSON keep the values NetPerformConfig starts with; only keys present are
        // overwritten.
        val config = NetPerformConfig()

        // Keys are handled in the iterator's order, and each one is independent of the others.
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            try {
                when {
                    key == "core.permissions" -> config.traceSettings.applyConfig(json.getJSONObject(key))
                    key == "core.st.config" -> config.extraConfig.fromJson(json.getJSONObject(key))
                    NetPerformConfig.defaults.containsKey(key) -> readTypedValue(key, config, json)
                    // Header keys are ignored on purpose: they are neither stored nor logged as
                    // unknown.
                    key.startsWith("header.") -> {
                    }
                    else -> NetPerformBootstrap.Logger.log(
                        NetPerformBootstrap.Logger.LogCategory.CONFIGURATION, "Found unknown key: $key."
                    )
                }
            } catch (e: Exception) {
                // Catching per key means a wrongly typed value, such as text where an int is
                // expected, only drops that key and leaves its starting value in place.
                Monitor.logError(e)
            }
        }

        return config
    }

    private fun readTypedValue(key: String, config: NetPerformConfig, json: JSONObject) {
        // The stored Kotlin type follows the defaults table, not the JSON type, so a key is read
        // with the getter that matches its declared type.
        when (NetPerformConfig.defaults[key]) {
            NetPerformConfig.ValueType.STRING -> config.put(key, json.getString(key))
            // Boolean flags are expected as numbers: 0 gives false and any other value, for
            // example 2, gives true.
            NetPerformConfig.ValueType.BOOLEAN -> config.put(key, json.getInt(key) != 0)
            NetPerformConfig.ValueType.INT -> config.put(key, json.getInt(key))
            NetPerformConfig.ValueType.LONG -> config.put(key, json.getLong(key))
            NetPerformConfig.ValueType.DOUBLE -> config.put(key, json.getDouble(key))
            // When DataCodec returns null, nothing is put, so the key keeps the value
            // NetPerformConfig started with.
            NetPerformConfig.ValueType.STRING_ARRAY -> DataCodec.getStringArray(json, key, null)?.also {
                config.put(key, it)
            }
            else -> NetPerformBootstrap.Logger.log(
                NetPerformBootstrap.Logger.LogCategory.CONFIGURATION,
                "Found unknown data type in config: ${NetPerformConfig.defaults[key]}."
            )
        }
    }

    companion object

}
