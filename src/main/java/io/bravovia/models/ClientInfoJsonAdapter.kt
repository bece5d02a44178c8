/*
 * Converts a ClientInfo to and from a JSON object with Moshi, handing each property to an adapter
 * that is fetched from the Moshi instance when this adapter is constructed. fromJson accepts the
 * names in any order and matches them by index against a fixed options table. It gathers the
 * values into local nullable variables and builds ClientInfo only after the object closes, so a
 * required property that is absent is reported at that point. toJson writes the six names in a
 * fixed order.
 */
package io.bravovia.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class ClientInfoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ClientInfo>() {
  /**
   * The position of each name here is the index selectName returns, so this order must match the
   * branches 0 to 5 in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("appId", "features", "permissions",
      "requestedPermissions", "version", "versionName")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "appId")

  private val clientFeaturesAdapter: JsonAdapter<ClientFeatures> =
      moshi.adapter(ClientFeatures::class.java, emptySet(), "features")

  /**
   * One adapter serves both permissions and requestedPermissions.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "permissions")

  /**
   * javaObjectType asks for the boxed Long, so a JSON null can come back as null instead of
   * failing as a primitive.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "version")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "versionName")

  override fun fromJson(reader: JsonReader): ClientInfo {
    var appId: String? = null
    var features: ClientFeatures? = null
    var permissions: List<String>? = null
    var requestedPermissions: List<String>? = null
    var version: Long? = null
    var versionName: String? = null
    reader.beginObject()
    // If a name appears twice, the later value overwrites the earlier one.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for a required property throws JsonDataException here, while an
        // absent property is caught after the loop.
        0 -> appId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appId", "appId",
            reader)
        1 -> features = clientFeaturesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("features",
            "features", reader)
        2 -> permissions = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("permissions",
            "permissions", reader)
        3 -> requestedPermissions = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("requestedPermissions",
            "requestedPermissions", reader)
        // version and versionName accept null and stay null when absent.
        4 -> version = nullableLongAdapter.fromJson(reader)
        5 -> versionName = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both skips are needed so the reader moves past the unknown name and its whole value,
          // such as a nested object.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each required property still null here was never present in the JSON and raises a
    // missing-property JsonDataException.
    return ClientInfo(
        appId = appId ?: throw Util.missingProperty("appId", "appId", reader),
        features = features ?: throw Util.missingProperty("features", "features", reader),
        permissions = permissions ?: throw Util.missingProperty("permissions", "permissions",
            reader),
        requestedPermissions = requestedPermissions ?:
            throw Util.missingProperty("requestedPermissions", "requestedPermissions", reader),
        version = version,
        versionName = versionName
    )
  }

  override fun toJson(writer: JsonWriter, value_: ClientInfo?) {
    if (value_ == null) {
      // A null value is rejected; nullSafe() wraps this adapter to write JSON null instead.
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("appId")
    stringAdapter.toJson(writer, value_.appId)
    writer.name("features")
    clientFeaturesAdapter.toJson(writer, value_.features)
    writer.name("permissions")
    listOfStringAdapter.toJson(writer, value_.permissions)
    writer.name("requestedPermissions")
    listOfStringAdapter.toJson(writer, value_.requestedPermissions)
    writer.name("version")
    nullableLongAdapter.toJson(writer, value_.version)
    writer.name("versionName")
    nullableStringAdapter.toJson(writer, value_.versionName)
    writer.endObject()
  }

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("ClientInfo").append(')')
    }
}
