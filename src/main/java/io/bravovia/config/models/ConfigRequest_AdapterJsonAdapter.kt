/*
 * Converts a ConfigRequest.Adapter to and from a JSON object in which only id is required, while
 * extras and version may be absent or null. Reading uses an options table whose indices select the
 * branches of fromJson, and writing always names all three keys in a fixed order.
 */
package io.bravovia.config.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import io.bravovia.models.Extras

internal class ConfigRequest_AdapterJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ConfigRequest.Adapter>() {
  /**
   * The index order here must match the 0, 1 and 2 branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("extras", "id", "version")

  private val nullableExtrasAdapter: JsonAdapter<Extras?> = moshi.adapter(Extras::class.java,
      emptySet(), "extras")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  /**
   * A nullable String adapter, so a JSON null for version yields null instead of the error that
   * stringAdapter raises for id.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "version")

  /**
   * For {"id":"a","version":null} the result has id a with null extras and version.
   * {"version":"1"} fails with missingProperty for id, and {"id":null} fails at once with
   * unexpectedNull.
   */
  override fun fromJson(reader: JsonReader): ConfigRequest.Adapter {
    var extras: Extras? = null
    var id: String? = null
    var version: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> extras = nullableExtrasAdapter.fromJson(reader)
        1 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        2 -> version = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value keeps the reader on the next name, so unknown keys are dropped
          // without error.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ConfigRequest.Adapter(
        extras = extras,
        id = id ?: throw Util.missingProperty("id", "id", reader),
        version = version
    )
  }

  /**
   * Extras and version are passed on even when null; whether such a pair is written as null or
   * dropped depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value: ConfigRequest.Adapter?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("extras")
    nullableExtrasAdapter.toJson(writer, value.extras)
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("version")
    nullableStringAdapter.toJson(writer, value.version)
    writer.endObject()
  }

  /**
   * The capacity 43 is 21 characters of prefix plus 21 of the type name plus the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("ConfigRequest.Adapter").append(')') }
}
