/*
 * Turns a JSON workout report carried in an Intent extra into a Health Connect heart-rate record
 * and an active-calories record, then writes both once write permission for both record types is
 * held. processHeartRateData first checks the Health Connect SDK status and shows a dialog when it
 * is unavailable or needs a provider update. Otherwise it decodes the report, builds the records
 * and stores the insert as the shared onHealthConnectSuccess callback. That callback is then run
 * by the permission-result launcher or by checkPermissionsAndRun, so it must be assigned before
 * either path is started.
 */
package com.zenvario.gbeat

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import com.zenvario.MainActivity
import com.zenvario.R
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class GbeatHeartRateHelper(val context: MainActivity) {

    /**
     * Does nothing by default; each processHeartRateData call replaces it with the insert for that
     * call's report, so a later grant writes whichever report was set last.
     */
    var onHealthConnectSuccess: () -> Unit = {}
    /**
     * Only write permissions are requested, and every check uses containsAll, so a partial grant
     * counts the same as a denial.
     */
    private val HEALTH_CONNECT_PERMISSIONS = setOf(
        HealthPermission.getWritePermission(HeartRateRecord::class),
        HealthPermission.getWritePermission(ActiveCaloriesBurnedRecord::class)
    )

    companion object {
        private const val TAG = "Gbeat Phone"
    }

    val contract: ActivityResultContract<Set<String>, Set<String>> = PermissionController.createRequestPermissionResultContract()

    /**
     * Registered in the property initializer, so the helper must be built while the activity may
     * still call registerForActivityResult. A full grant runs the stored insert; anything less
     * shows a long toast instead.
     */
    var requestPermissions: ActivityResultLauncher<Set<String>> = context.registerForActivityResult(contract) { perms: Set<String> ->
        if (perms.containsAll(HEALTH_CONNECT_PERMISSIONS)) {
            Log.d(TAG, "Health Connect Granted")
            onHealthConnectSuccess()
        } else {
            Log.d(TAG, "Health Connect Not Granted")
            Toast.makeText(
                context,
                R.string.health_connect_toast_need_permissions,
                Toast.LENGTH_LONG
            )
                .show()
        }
    }

    /**
     * Reads the permissions already granted first, so the system prompt is launched only when at
     * least one of the two is missing.
     */
    private suspend fun checkPermissionsAndRun(healthConnectClient: HealthConnectClient) {
        val granted = healthConnectClient.permissionController.getGrantedPermissions()
        if (granted.containsAll(HEALTH_CONNECT_PERMISSIONS)) {
            onHealthConnectSuccess()
        } else {
            requestPermissions.launch(HEALTH_CONNECT_PERMISSIONS)
        }
    }

    fun processHeartRateData(intent: Intent) {
        // Any status other than the two unavailable ones falls through to decoding and writing the
        // report.
        when (HealthConnectClient.getSdkStatus(context)) {
            HealthConnectClient.SDK_UNAVAILABLE -> {
                // The dialog is posted to the main executor so it is built and shown on the UI
                // thread whichever thread called this method.
                ContextCompat.getMainExecutor(context).execute {
                    AlertDialog.Builder(context).apply {
                        setTitle(context.getString(R.string.health_connect_unavailable_title))
                        setMessage(context.getString(R.string.health_connect_unavailable_message))
                        setPositiveButton(context.getString(R.string.button_ok)) { dialog, _ ->
                            dialog.dismiss()
                        }
                    }.show()
                }
            }

            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> {
                ContextCompat.getMainExecutor(context).execute {
                    AlertDialog.Builder(context).apply {
                        setTitle(context.getString(R.string.health_connect_update_title))
                        setMessage(context.getString(R.string.health_connect_update_message))
                        setPositiveButton(context.getString(R.string.health_connect_button_install)) { _, _ ->
                            val uriString =
                                context.getString(R.string.health_connect_install_url)
                            // Opens the install URL from resources inside the store app, passing
                            // the overlay flag and this app's package name as extras.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW).apply {
                                    setPackage("com.android.vending")
                                    data = Uri.parse(uriString)
                                    putExtra("overlay", true)
                                    putExtra("callerId", context.packageName)
                                }
                            )
                        }
                        setNegativeButton(context.getString(R.string.button_cancel)) { dialog, _ ->
                            dialog.dismiss()
                        }
                        show()
                    }
                }
            }

            else -> {
                // The extra's key comes from a string resource; when the extra is absent, "none"
                // is logged and nothing else happens.
                val jsonString =
                    intent.getStringExtra(context.getString(R.string.gbeat_intent_data))
                Log.d(TAG, jsonString ?: "none")
                jsonString?.also {
                    // Malformed JSON makes decodeFromString throw, and the exception is not caught
                    // in this method.
                    val workoutReport = Json.decodeFromString<WorkoutReport>(it)
                    // Each sample's epoch milliseconds become an Instant, for example 90000
                    // becomes 90 seconds after the epoch, with the bpm value kept as given.
                    val samples = workoutReport.heartRates.map {
                        HeartRateRecord.Sample(
                            time = Instant.ofEpochMilli(it.timeMillis),
                            beatsPerMinute = it.bpm
                        )
                    }

                    // The same metadata is shared by both records, marking them as automatically
                    // recorded by a watch-type device.
                    val metadata = Metadata.autoRecorded(Device(type = Device.TYPE_WATCH))
                    // Both offsets are fixed to UTC whatever the device's time zone, and start and
                    // end come straight from the report's millisecond fields.
                    val heartRateRecord = HeartRateRecord(
                        startTime = Instant.ofEpochMilli(workoutReport.startTime),
                        startZoneOffset = ZoneOffset.UTC,
                        endTime = Instant.ofEpochMilli(workoutReport.endTime),
                        endZoneOffset = ZoneOffset.UTC,
                        samples = samples,
                        metadata = metadata
                    )

                    val calorieRecord = ActiveCaloriesBurnedRecord(
                        startTime = Instant.ofEpochMilli(workoutReport.startTime),
                        startZoneOffset = ZoneOffset.UTC,
                        endTime = Instant.ofEpochMilli(workoutReport.endTime),
                        endZoneOffset = ZoneOffset.UTC,
                        energy = Energy.kilocalories(workoutReport.caloriesBurned),
                        metadata = metadata
                    )

                    val healthConnectClient =
                        HealthConnectClient.getOrCreate(context)
                    // The insert is stored rather than run, so it can still happen after the
                    // asynchronous permission result arrives. GlobalScope keeps it independent of
                    // the activity's lifecycle.
                    onHealthConnectSuccess = {
                        GlobalScope.launch {
                            // A failed insert is logged and shows no toast; the toast follows
                            // only a successful one.
                            try {
                                healthConnectClient.insertRecords(
                                    listOf(heartRateRecord, calorieRecord)
                                )
                            } catch (e: Exception) {
                                // Returning here skips the toast below.
                                Log.e(TAG, "Health Connect insert failed", e)
                                return@launch
                            }
                            // The coroutine runs off the main thread, so the toast is posted to
                            // the main executor.
                            ContextCompat.getMainExecutor(context).execute {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.health_connect_toast_writing),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                    // Below Android 14 the permission request is always launched
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // The result callback, not this branch, then decides whether the insert
                        // runs.
                        requestPermissions.launch(HEALTH_CONNECT_PERMISSIONS)
                    } else {
                        // getGrantedPermissions is a suspend call, so the check runs inside a
                        // coroutine.
                        GlobalScope.launch {
                            checkPermissionsAndRun(healthConnectClient)
                        }
                    }
                }
            }
        }
    }
}
