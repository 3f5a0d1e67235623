/*
 * Drives one workout end to end in a single test. The React Native module sends the start and
 * leave messages to a watch node. The listener service turns the watch's report into an intent for
 * MainActivity. Once both permissions are granted, the activity writes two records into
 * HealthConnectService. Each stage waits on the main looper for the previous one's background
 * work, since the module and the helper finish off the main thread.
 */
package com.zenvario

import android.content.pm.PackageManager
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.HeartRateRecord
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.zenvario.gbeat.service.DataLayerListenerService
import com.zenvario.stubs.HealthConnectService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The app's start: Robolectric plays Android, Play services and React Native, with the stand-ins
 * of stubs/. Run it with `mvn -B test -Dtest=GBeatExample`; it prints and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class GBeatExample {
    /**
     * Has no time limit. It keeps running posted main-looper tasks, sleeping 10 ms between rounds
     * so background threads can post theirs, until done turns true.
     */
    private fun runUntil(done: () -> Boolean) {
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // A reachable node that advertises wear, so the messages from launchWorkout and
        // leaveFacility are delivered to it.
        val watch = Node("watch", setOf("wear")).also { Wearable.nodes.add(it) }
        HealthConnectService.register()

        // React Native
        val module = GBeatPackage().createNativeModules(BridgeReactContext(app)).single() as GBeatModule
        module.launchWorkout(JavaOnlyMap.of(
            "displayName", "Ana", "userId", 7, "dateOfBirthSeconds", 946684800, "facilityID", 3,
            "facilityName", "Riverside Gym", "activityName", "Rowing", "activityTypeID", 12
        ))
        // Waiting for the first message before leaving keeps the start message ahead of the leave
        // message in watch.messages.
        runUntil { watch.messages.size == 1 }
        module.leaveFacility()
        runUntil { watch.messages.size == 2 }
        watch.messages.forEach { println("watch received ${it.path} '${String(it.data)}'") }

        // Play services
        val report = """{"exerciseTypeId":12,"startTime":1765875600000,"endTime":1765877400000,"heartRates":
            [{"bpm":98,"timeMillis":1765875660000},{"bpm":141,"timeMillis":1765876500000}],"caloriesBurned":312.5}"""
        Robolectric.setupService(DataLayerListenerService::class.java)
            .onMessageReceived(MessageEvent(app.getString(R.string.gbeat_response_data), report.toByteArray()))

        // Android, and a user who grants both permissions
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        runUntil { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        runUntil { HealthConnectService.records.size == 2 && ShadowToast.getTextOfLatestToast() != null }
        for (record in HealthConnectService.records) {
            val window = when (record) {
                is HeartRateRecord -> "${record.startTime} to ${record.endTime}, samples " +
                    record.samples.joinToString { "${it.time} ${it.beatsPerMinute} bpm" }
                is ActiveCaloriesBurnedRecord -> "${record.startTime} to ${record.endTime}, ${record.energy.inCalories / 1000} kcal"
                else -> ""
            }
            println("Health Connect holds ${record.javaClass.simpleName}: $window")
        }
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
    }
}
