/*
 * Holds a snapshot of the running device: its locale, build identifiers, OS version, time zone and
 * whether it looks like an emulator. Moshi serializes it under the names given in each Json
 * annotation.
 */
package io.bravovia.models

import android.os.Build
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.bravovia.device.EmulatorDetector
import java.util.Locale
import java.util.TimeZone

@JsonClass(generateAdapter = true)
data class DeviceInfo(

  @Json(name = "country")
  val country: String,

  @Json(name = "device")
  val device: String,

  @Json(name = "emulator")
  val emulator: Boolean,

  @Json(name = "fingerprint")
  val fingerprint: String,

  @Json(name = "language")
  val language: String,

  @Json(name = "manufacturer")
  val manufacturer: String,

  @Json(name = "model")
  val model: String,

  @Json(name = "os")
  val os: String,

  @Json(name = "osRelease")
  val osRelease: String,

  @Json(name = "osVersion")
  val osVersion: Int,

  @Json(name = "timezone")
  val timezone: String
) {

  /**
   * Each call to current builds a new instance from the default Locale and TimeZone at that
   * moment, so later changes show up only in later calls; os is always "android".
   */
  companion object Factory {
    @Suppress("Deprecation")
    fun current() = DeviceInfo(
      country = Locale.getDefault().country,
      device = Build.DEVICE,
      emulator = EmulatorDetector.isEmulator(),
      fingerprint = Build.FINGERPRINT,
      language = Locale.getDefault().language,
      manufacturer = Build.MANUFACTURER,
      model = Build.MODEL,
      os = "android",
      osRelease = Build.VERSION.RELEASE,
      osVersion = Build.VERSION.SDK_INT,
      timezone = TimeZone.getDefault().id
    )
  }
}
