/*
 * Checks how MainActivity saves a watch report to Health Connect under Robolectric, with
 * HealthConnectService registered afresh before each test. Each test starts the activity with a
 * report extra and steers the permission request, the dialogs or the SDK level. It then checks the
 * stored records, the toast, the log or the thrown exception. The app's work runs in the
 * background, so tests poll the main looper for the expected effect before asserting.
 */
package com.zenvario.gbeat

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.Metadata
import android.net.Uri
import android.os.Build
import android.os.Looper
import com.zenvario.MainActivity
import com.zenvario.stubs.HealthConnectService
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.SerializationException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so tearDown can restore SDK_INT after a test lowers it.
     */
    private val sdk = Build.VERSION.SDK_INT
    /**
     * The window runs from 1000 to 61000 ms, with both samples inside it. caloriesBurned is in
     * kilocalories, so 42.5 is stored as 42500 calories.
     */
    private val report = """{"exerciseTypeId":12,"startTime":1000,"endTime":61000,
        "heartRates":[{"bpm":120,"timeMillis":1500},{"bpm":131,"timeMillis":30000}],"caloriesBurned":42.5}"""
    private val permissions = setOf(
        "android.permission.health.WRITE_HEART_RATE",
        "android.permission.health.WRITE_ACTIVE_CALORIES_BURNED"
    )

    @Before
    fun setUp() = HealthConnectService.register()

    @After
    fun tearDown() {
        // Undoes the registered binder and any service marked unavailable, so one test's setup
        // does not leak into the next.
        ShadowServiceManager.reset()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    private fun start(json: String?): Activity = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(app, MainActivity::class.java).apply { json?.let { putExtra("gbeat_intent_data", it) } }
    ).setup().get()

    /** Runs the main looper until the app's background work has done what is waited for. */
    private fun awaitUntil(done: () -> Boolean) {
        // Gives up after about 5 s without failing; the assertions that follow then report what
        // did not happen.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    private fun awaitWritten() = awaitUntil {
        HealthConnectService.records.size == 2 && ShadowToast.getTextOfLatestToast() != null
    }

    private fun awaitRequest(activity: Activity) = awaitUntil { shadowOf(activity).lastRequestedPermission != null }

    private fun answerRequest(activity: Activity, result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        // The activity must ask for exactly the heart-rate and active-calories write permissions.
        // Every one is answered with the same result.
        assertEquals(permissions, request.requestedPermissions.toSet())
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result }
        )
    }

    private fun assertReportWritten() {
        val heartRate = HealthConnectService.records.filterIsInstance<HeartRateRecord>().single()
        assertEquals(Instant.ofEpochMilli(1000), heartRate.startTime)
        assertEquals(Instant.ofEpochMilli(61000), heartRate.endTime)
        // The records carry a UTC offset, and the samples keep the report's times and bpm in
        // order.
        assertEquals(ZoneOffset.UTC, heartRate.startZoneOffset)
        assertEquals(listOf(1500L to 120L, 30000L to 131L), heartRate.samples.map { it.time.toEpochMilli() to it.beatsPerMinute })
        assertEquals(Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, heartRate.metadata.recordingMethod)
        val calories = HealthConnectService.records.filterIsInstance<ActiveCaloriesBurnedRecord>().single()
        assertEquals(heartRate.startTime to heartRate.endTime, calories.startTime to calories.endTime)
        assertEquals(42500.0, calories.energy.inCalories, 1e-6)
        assertEquals("Saving your workout to Health Connect", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aReportIsWrittenWhenBothPermissionsAreHeld() {
        val info: PackageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // Marking every manifest permission as granted lets the app find both held, so it writes
        // at once and never requests them, as checked below.
        info.requestedPermissionsFlags = IntArray(info.requestedPermissions!!.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
        val activity = start(report)
        awaitWritten()

        assertReportWritten()
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun aReportIsWrittenOnceTheUserGrantsBothPermissions() {
        val activity = start(report)
        awaitRequest(activity)
        // Nothing is written while the request is open.
        assertTrue(HealthConnectService.records.isEmpty())

        answerRequest(activity, PackageManager.PERMISSION_GRANTED)
        awaitWritten()
        assertReportWritten()
    }

    @Test
    fun nothingIsWrittenWhenTheUserRefuses() {
        val activity = start(report)
        awaitRequest(activity)
        answerRequest(activity, PackageManager.PERMISSION_DENIED)
        awaitUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("GBeat needs Health Connect permissions to save your workout", ShadowToast.getTextOfLatestToast())
        assertTrue(HealthConnectService.records.isEmpty())
    }

    @Test
    fun aReportThatHealthConnectRefusesShowsNoSuccess() {
        // Moving the second sample to 70000 puts it after endTime 61000. The
        // IllegalArgumentException this raises is logged under Gbeat Phone, and neither a record
        // nor the success toast follows.
        val activity = start(report.replace("30000", "70000"))
        awaitRequest(activity)
        answerRequest(activity, PackageManager.PERMISSION_GRANTED)
        awaitUntil { ShadowLog.getLogsForTag("Gbeat Phone").any { it.throwable is IllegalArgumentException } }

        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(HealthConnectService.records.isEmpty())
    }

    private fun latestDialog(title: String, message: String): AlertDialog {
        awaitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(title, shadowOf(dialog).title)
        assertEquals(message, shadowOf(dialog).message)
        return dialog
    }

    /**
     * Checks the button label, clicks it, runs the posted click handling and expects the dialog to
     * be dismissed.
     */
    private fun click(dialog: AlertDialog, which: Int, text: String) {
        assertEquals(text, dialog.getButton(which).text)
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun anUnavailableHealthConnectShowsADialog() {
        // With the healthconnect service unavailable, the app shows an information dialog with an
        // OK button.
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        start(report)
        val dialog = latestDialog(
            "Health Connect unavailable",
            "Health Connect is not available on this device, so your workout can't be saved."
        )
        click(dialog, DialogInterface.BUTTON_POSITIVE, "OK")
    }

    @Test
    fun aMissingHealthConnectAppOffersItsInstall() {
        // SDK 33 has no Health Connect built in, and no Health Connect app is installed here, so
        // the install dialog appears.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.TIRAMISU)
        val title = "Health Connect needed"
        val message = "Install or update Health Connect to save your workout."
        val cancelled = start(report)
        click(latestDialog(title, message), DialogInterface.BUTTON_NEGATIVE, "Cancel")
        // Cancel closes the dialog and opens nothing.
        assertNull(shadowOf(cancelled).nextStartedActivity)

        val activity = start(report)
        click(latestDialog(title, message), DialogInterface.BUTTON_POSITIVE, "Install")
        // Install opens the Play Store listing for Health Connect as an overlay, naming this app
        // as the caller.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.android.vending", intent.`package`)
        assertEquals(
            Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding"),
            intent.data
        )
        assertTrue(intent.getBooleanExtra("overlay", false))
        assertEquals("com.zenvario", intent.getStringExtra("callerId"))
    }

    @Test
    fun withoutAReportNothingIsWritten() {
        val activity = start(null)
        shadowOf(Looper.getMainLooper()).idle()

        // Without the extra, the helper logs none and stops before asking for permissions.
        assertTrue(ShadowLog.getLogsForTag("Gbeat Phone").any { it.msg == "none" })
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(HealthConnectService.records.isEmpty())
    }

    @Test
    fun aBadReportThrows() {
        // Parsing happens within onCreate during setup, so a SerializationException escapes from
        // start. The second report lacks caloriesBurned and has an unknown key.
        assertThrows(SerializationException::class.java) { start("not json") }
        assertThrows(SerializationException::class.java) { start(report.replace("\"caloriesBurned\":42.5", "\"x\":1")) }
    }
}
