/*
 * Checks the phone-to-watch messaging. Before each test, Wearable's node list is reset to a
 * reachable watch, an unreachable watch and a phone-capable tablet, and a fresh GBeatModule is
 * made. The module tests call a bridge method, let its work finish and check which nodes received
 * which path and payload. The last test feeds messages to DataLayerListenerService and inspects
 * the activity it starts.
 */
package com.zenvario

import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.zenvario.gbeat.service.DataLayerListenerService
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WatchLinkTest {
    private val watch = Node("watch", setOf("wear"))
    /**
     * Advertises wear but cannot be reached, so it must stay empty while the watch receives.
     */
    private val asleep = Node("asleep", setOf("wear"), isReachable = false)
    private val tablet = Node("tablet", setOf("phone"))
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var module: GBeatModule

    @Before
    fun setUp() {
        Wearable.nodes.clear()
        Wearable.nodes.addAll(listOf(watch, asleep, tablet))
        module = GBeatPackage().createNativeModules(BridgeReactContext(app)).single() as GBeatModule
    }

    /** Runs the module's Main work, waits for its IO part to post its end back to Main, and runs that. */
    private fun finishWork() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        // Sleeps only while nothing is posted. It waits at most about 5 s (500 × 10 ms) and stops
        // sleeping once the background work has posted its result.
        repeat(500) { if (looper.isIdle) Thread.sleep(10) }
        looper.idle()
    }

    private val params = mapOf<String, Any>(
        "displayName" to "Ana", "userId" to 7, "dateOfBirthSeconds" to 946684800, "facilityID" to 3,
        "facilityName" to "Riverside", "activityName" to "Rowing", "activityTypeID" to 12
    )

    /**
     * Flattens the pairs into alternating keys and values for JavaOnlyMap.of; for example "userId"
     * to 7 becomes "userId", 7.
     */
    private fun readableMap(map: Map<String, Any>) = JavaOnlyMap.of(*map.toList().flatMap { it.toList() }.toTypedArray())

    @Test
    fun launchWorkoutSendsTheParamsToReachableWearNodesOnly() {
        assertEquals("GBeatModule", module.name)
        module.launchWorkout(readableMap(params))
        finishWork()

        val sent = watch.messages.single()
        assertEquals("/start-activity", sent.path)
        assertEquals(
            GBeatModule.FODData("Ana", 7, 946684800, 3, "Riverside", "Rowing", 12),
            Json.decodeFromString<GBeatModule.FODData>(String(sent.data))
        )
        assertTrue(asleep.messages.isEmpty() && tablet.messages.isEmpty())
    }

    @Test
    fun leaveFacilitySendsAnEmptyMessage() {
        module.leaveFacility()
        finishWork()

        val sent = watch.messages.single()
        assertEquals("/leave-facility", sent.path)
        assertEquals(0, sent.data.size)
        assertTrue(asleep.messages.isEmpty() && tablet.messages.isEmpty())
    }

    @Test
    fun launchWorkoutWithAMissingIntSendsNothingAndLogs() {
        // Without userId the module sends nothing and logs the failure under the tag Gbeat Phone
        // rather than throwing.
        module.launchWorkout(readableMap(params - "userId"))
        finishWork()

        assertTrue(watch.messages.isEmpty())
        assertTrue(ShadowLog.getLogsForTag("Gbeat Phone").any { it.msg.startsWith("Starting activity failed") })
    }

    @Test
    fun aReportStartsMainActivityWithItsJson() {
        val service = Robolectric.setupService(DataLayerListenerService::class.java)
        service.onMessageReceived(MessageEvent("/gbeat-response-data", "{\"report\":1}".toByteArray()))

        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, started.flags)
        assertEquals("{\"report\":1}", started.getStringExtra("gbeat_intent_data"))

        service.onMessageReceived(MessageEvent("/other", "{}".toByteArray()))
        // nextStartedActivity removes what it returns, so null here means the /other message
        // started no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
