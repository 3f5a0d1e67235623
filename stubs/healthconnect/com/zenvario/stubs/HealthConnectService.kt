/*
 * Stand-in for Android's Health Connect system service ("healthconnect"), which Robolectric lacks.
 * Registered with Robolectric's ServiceManager, it lets the real connect-client find Health Connect
 * available, and it keeps the records that the app inserts. It serves insertRecords alone.
 */
package com.zenvario.stubs

import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.IInsertRecordsResponseCallback
import android.health.connect.aidl.InsertRecordsResponseParcel
import android.health.connect.aidl.RecordsParcel
import android.health.connect.datatypes.Record
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadows.ShadowServiceManager

object HealthConnectService {
    val records: MutableList<Record> = CopyOnWriteArrayList()

    fun register() {
        records.clear()
        // Unlike the real service, which refuses records whose write permission the caller lacks,
        // this proxy checks no permission and accepts every insert.
        val service = Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(IHealthConnectService::class.java)
        ) { _, method, args ->
            check(method.name == "insertRecords") { "${method.name} is not served" }
            // Each record gets a new id, as the service gives it.
            val inserted = (args[1] as RecordsParcel).records.map { it.setUuid(UUID.randomUUID()) }
            records.addAll(inserted.map { it.toExternalRecord() })
            (args[2] as IInsertRecordsResponseCallback)
                .onResult(InsertRecordsResponseParcel(inserted.map { it.uuid.toString() }))
        }
        ShadowServiceManager.addBinderService(
            "healthconnect", IHealthConnectService::class.java, service as IHealthConnectService
        )
    }
}
