/*
 * Converts a ConfigRequest to and from a JSON object with eight required keys. Each value is
 * handed to an adapter that the supplied Moshi instance provides at construction. Reading matches
 * each key against a prebuilt options table and keeps the last value seen for each key. The object
 * is built only once the whole JSON object has been consumed, and writing emits every key in a
 * fixed order. One string adapter serves asset, uid and version.
 */
package io.bravovia.config.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import io.bravovia.identifier.IdentifierType
import io.bravovia.models.ClientInfo
import io.bravovia.models.DeviceInfo
import io.bravovia.models.DeviceNetwork

internal class ConfigRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ConfigRequest>() {
  /**
   * The position of each name here is the index that selectName returns, so the numbered branches
   * in fromJson depend on this order; inserting a name shifts every branch after it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("adapters", "asset", "client",
      "device", "network", "uid", "uidType", "version")

  /**
   * Built as a parameterized List type so Moshi supplies a list adapter whose element adapter is
   * whatever it resolves for ConfigRequest.Adapter.
   */
  private val listOfAdapterAdapter: JsonAdapter<List<ConfigRequest.Adapter>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ConfigRequest.Adapter::class.java),
      emptySet(), "adapters")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "asset")

  private val clientInfoAdapter: JsonAdapter<ClientInfo> = moshi.adapter(ClientInfo::class.java,
      emptySet(), "client")

  private val deviceInfoAdapter: JsonAdapter<DeviceInfo> = moshi.adapter(DeviceInfo::class.java,
      emptySet(), "device")

  private val deviceNetworkAdapter: JsonAdapter<DeviceNetwork> =
      moshi.adapter(DeviceNetwork::class.java, emptySet(), "network")

  private val identifierTypeAdapter: JsonAdapter<IdentifierType> =
      moshi.adapter(IdentifierType::class.java, emptySet(), "uidType")

  /**
   * Every field is required and non-null. A JSON null for a known key fails at once with
   * unexpectedNull, while an absent key fails only after the object ends, with missingProperty.
   * When a key repeats, the later value overwrites the earlier one.
   */
  override fun fromJson(reader: JsonReader): ConfigRequest {
    // These locals stay null until their key is read, which is how the checks at the end detect a
    // missing key.
    var adapters: List<ConfigRequest.Adapter>? = null
    var asset: String? = null
    var client: ClientInfo? = null
    var device: DeviceInfo? = null
    var network: DeviceNetwork? = null
    var uid: String? = null
    var uidType: IdentifierType? = null
    var version: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> adapters = listOfAdapterAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "adapters", "adapters", reader)
        1 -> asset = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("asset", "asset",
            reader)
        2 -> client = clientInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("client",
            "client", reader)
        3 -> device = deviceInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device",
            "device", reader)
        4 -> network = deviceNetworkAdapter.fromJson(reader) ?: throw Util.unexpectedNull("network",
            "network", reader)
        5 -> uid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uid", "uid", reader)
        6 -> uidType = identifierTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uidType",
            "uidType", reader)
        7 -> version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
            "version", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The value must be skipped as well as the name, or the reader would be left on it; for
          // {"extra":{"a":1},"uid":"x"} the whole nested object is dropped and reading continues
          // at uid.
          reader.skipValue()
        }
      }
    }
    // Consumes the closing brace before the required-field checks run, so the reader is already
    // past this object if one of them throws.
    reader.endObject()
    return ConfigRequest(
        adapters = adapters ?: throw Util.missingProperty("adapters", "adapters", reader),
        asset = asset ?: throw Util.missingProperty("asset", "asset", reader),
        client = client ?: throw Util.missingProperty("client", "client", reader),
        device = device ?: throw Util.missingProperty("device", "device", reader),
        network = network ?: throw Util.missingProperty("network", "network", reader),
        uid = uid ?: throw Util.missingProperty("uid", "uid", reader),
        uidType = uidType ?: throw Util.missingProperty("uidType", "uidType", reader),
        version = version ?: throw Util.missingProperty("version", "version", reader)
    )
  }

  /**
   * A null value is rejected rather than written as JSON null, so callers that need nulls must
   * wrap this adapter with nullSafe. Otherwise all eight names are always written, in the same
   * order that options lists them.
   */
  override fun toJson(writer: JsonWriter, value: ConfigRequest?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("adapters")
    listOfAdapterAdapter.toJson(writer, value.adapters)
    writer.name("asset")
    stringAdapter.toJson(writer, value.asset)
    writer.name("client")
    clientInfoAdapter.toJson(writer, value.client)
    writer.name("device")
    deviceInfoAdapter.toJson(writer, value.device)
    writer.name("network")
    deviceNetworkAdapter.toJson(writer, value.network)
    writer.name("uid")
    stringAdapter.toJson(writer, value.uid)
    writer.name("uidType")
    identifierTypeAdapter.toJson(writer, value.uidType)
    writer.name("version")
    stringAdapter.toJson(writer, value.version)
    writer.endObject()
  }

  /**
   * The capacity 35 equals the result's length: 21 characters of prefix, 13 of the type name and 1
   * closing parenthesis.
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("ConfigRequest").append(')') }
}
