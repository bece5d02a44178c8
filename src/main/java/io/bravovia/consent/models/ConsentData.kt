package io.bravovia.consent.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * A consent decision: when it was made, whether it was granted, and where it came from. An IAB
 * decision also keeps its TCF string.
 */
@JsonClass(generateAdapter = true)
data class ConsentData(
    @Json(name = "date") val date: Date = Date(),
    @Json(name = "granted") val granted: Boolean,
    @Json(name = "iabString") val iabString: String? = null,
    @Json(name = "source") val source: ConsentSource? = null
)
