/*
 * Converts ConsentSettings to and from a JSON object with four keys: three required strings and a
 * boolean. Reading matches each key by its index in options and fills local variables. Only after
 * the object ends does it check the strings and build the instance through a cached reflective
 * constructor, which takes a bit mask of parameters to default. Writing emits all four keys in a
 * fixed order.
 */
package io.bravovia.consent.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ConsentSettingsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ConsentSettings>() {
  /**
   * The order here fixes the indices 0 to 3 that selectName returns in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("allowText", "denyText",
      "message", "required")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "allowText")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "required")

  /**
   * Set by the first fromJson call and reused afterwards; threads racing on that first call each
   * look it up, and the last write stays.
   */
  @Volatile
  private var constructorRef: Constructor<ConsentSettings>? = null

  public override fun fromJson(reader: JsonReader): ConsentSettings {
    var allowText: String? = null
    var denyText: String? = null
    var message: String? = null
    var required: Boolean = false
    // With all bits set, every parameter that has a default takes it; a bit is cleared only when
    // its field appears in the JSON.
    var `mask`: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws here, while an absent key is reported only after the loop.
        0 -> allowText = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("allowText",
            "allowText", reader)
        1 -> denyText = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("denyText",
            "denyText", reader)
        2 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
        3 -> {
          required = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("required",
              "required", reader)
          // Clears bit 3, value 8, for the fourth parameter: -1 becomes -9, so the constructor
          // uses the parsed required value.
          `mask` = `mask` and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val localConstructor: Constructor<ConsentSettings> = this.constructorRef ?:
        ConsentSettings::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // The trailing null fills the marker parameter of the default-arguments constructor.
    return localConstructor.newInstance(
        allowText ?: throw Util.missingProperty("allowText", "allowText", reader),
        denyText ?: throw Util.missingProperty("denyText", "denyText", reader),
        message ?: throw Util.missingProperty("message", "message", reader),
        required,
        `mask`,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: ConsentSettings?) {
    if (`value` == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("allowText")
    stringAdapter.toJson(writer, `value`.allowText)
    writer.name("denyText")
    stringAdapter.toJson(writer, `value`.denyText)
    writer.name("message")
    stringAdapter.toJson(writer, `value`.message)
    writer.name("required")
    booleanAdapter.toJson(writer, `value`.required)
    writer.endObject()
  }

  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("ConsentSettings").append(')') }
}
