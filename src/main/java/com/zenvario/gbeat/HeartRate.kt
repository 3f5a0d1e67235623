package com.zenvario.gbeat

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming either breaks already-encoded data.
 */
@Serializable
data class HeartRate(
    // Heart rate in beats per minute
    val bpm: Long,
    // Time the heart rate was recorded, in milliseconds
    val timeMillis: Long
)
