/*
 * Hands the creating intent to a new GbeatHeartRateHelper, which reads the watch's report from it
 * and saves it to Health Connect.
 */
package com.zenvario

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.zenvario.gbeat.GbeatHeartRateHelper

/**
 * Started by DataLayerListenerService with the watch's report; CLEAR_TOP recreates it, so the
 * report is handled in onCreate.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GbeatHeartRateHelper(this).processHeartRateData(intent)
    }
}
