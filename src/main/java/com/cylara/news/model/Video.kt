package com.cylara.news.model

/**
 * A playable video as described by the video service's SMIL document (see VideoXmlHandler).
 */
class Video {
    var url: String? = null
    var title: String? = null
    var gUid: String? = null
    var duration: String? = null
    var type: String? = null
    var trackingData: String? = null
    var textStreamUrl: String? = null
    var textStreamMimeType: String? = null

    /**
     * The asset id ads are requested for: the video's guid.
     */
    val videoAssetId: String?
        get() = gUid

    /**
     * The duration in seconds. The service writes it as milliseconds ("90000ms"), as a clock time
     * ("00:01:30" or "01:30") or as plain seconds; anything else gives 0.
     */
    val durationInSec: Double
        get() {
            val value = duration?.trim() ?: return 0.0
            return when {
                // "90000ms" gives 90000 / 1000 = 90.0.
                value.endsWith("ms") -> (value.removeSuffix("ms").toDoubleOrNull() ?: 0.0) / 1000.0
                // Each part shifts the total by 60: "01:30" gives 1 * 60 + 30 = 90, and "00:01:30"
                // gives 90 too. A part that is not a number counts as 0.
                value.contains(":") -> value.split(":").fold(0.0) { total, part ->
                    total * 60 + (part.toDoubleOrNull() ?: 0.0)
                }
                else -> value.removeSuffix("s").toDoubleOrNull() ?: 0.0
            }
        }
}
