/*
 * Serializable workout summary holding exercise type, start and end times, heart-rate samples and
 * calories burned.
 */
package com.zenvario.gbeat

import kotlinx.serialization.Serializable

@Serializable
data class WorkoutReport(
    val exerciseTypeId: Int,
    val startTime: Long,
    val endTime: Long,
    val heartRates: List<HeartRate>,
    val caloriesBurned: Double
)
