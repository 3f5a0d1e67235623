/*
 * A React Native bridge module that forwards commands from JavaScript to Wear OS devices. Each
 * bridge call starts a coroutine and switches to the IO dispatcher. It then asks the capability
 * client for reachable nodes that advertise the wear capability and sends one message to each node
 * in parallel through the message client. launchWorkout turns the JS map into FODData and sends it
 * as JSON bytes, while leaveFacility sends an empty payload. Results and errors only go to the
 * log; nothing is returned to JavaScript.
 */
package com.zenvario

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Each message carries its path, and the path is the only thing that separates a leave request
 * from a start request, because a leave request has no payload.
 */
private const val START_ACTIVITY_PATH = "/start-activity"
private const val LEAVE_FACILITY_PATH = "/leave-facility"
/**
 * Only nodes that advertise this capability and are reachable right now get messages.
 */
private const val WEAR_CAPABILITY = "wear"

class GBeatModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
    companion object {
        private const val TAG = "Gbeat Phone"
    }

    /**
     * Both clients come from the application context and are created once for each module
     * instance.
     */
    val messageClient: MessageClient = Wearable.getMessageClient(reactApplicationContext.applicationContext)
    val capabilityClient: CapabilityClient = Wearable.getCapabilityClient(reactApplicationContext.applicationContext)

    @Serializable
    data class FODData(
        val name: String,
        val userId: Int,
        val dateOfBirthSeconds: Long,
        val facilityID: Int,
        val facilityName: String,
        val activityName: String,
        val activityTypeID: Int
    ) {
        companion object {
            /**
             * Lets FODData(params) read the JS map directly. A missing or null string field
             * becomes an empty string. dateOfBirthSeconds is read as an Int and then widened, so
             * the value must fit in Int range.
             */
            operator fun invoke(params: ReadableMap): FODData {
                return FODData(
                    name = params.getString("displayName") ?: "",
                    userId = params.getInt("userId"),
                    dateOfBirthSeconds = params.getInt("dateOfBirthSeconds").toLong(),
                    facilityID = params.getInt("facilityID"),
                    facilityName = params.getString("facilityName") ?: "",
                    activityName = params.getString("activityName") ?: "",
                    activityTypeID = params.getInt("activityTypeID")
                )
            }
        }
    }

    override fun getName(): String {
    return "GBeatModule"
  }

  // Sends the workout data as JSON to every reachable wear node
  @ReactMethod
  fun launchWorkout(params: ReadableMap) {
      // Fire-and-forget: the scope is not kept, so this work can't be cancelled from outside.
      CoroutineScope(Dispatchers.Main).launch {
          withContext(Dispatchers.IO) {
              try {
                  // await suspends until the Play services Task finishes; if the Task fails, it
                  // throws into the catch below.
                  val nodesResponse = capabilityClient.getCapability(
                      WEAR_CAPABILITY,
                      CapabilityClient.FILTER_REACHABLE
                  ).await()
                  val nodes = nodesResponse.nodes
                  Log.d(TAG, nodes.toString())
                  // This is built inside the try, so a malformed map is logged instead of crashing
                  // the app.
                  val data = FODData(params)
                  val json = Json.encodeToString(data)
                  // The payload is encoded once, and the same byte array is shared by every send.
                  val jsonByteArray = json.toByteArray()

                  // Each node gets its own async send, so the sends run at the same time. awaitAll
                  // throws on the first failure. With zero nodes it returns at once, so success is
                  // still logged even though nothing was sent.
                  nodes.map { node ->
                      async {
                          messageClient.sendMessage(
                              node.id,
                              START_ACTIVITY_PATH,
                              jsonByteArray
                          ).await()
                      }
                  }.awaitAll()
                  Log.d(TAG, "Starting activity request sent successfully")
              } catch (exception: Exception) {
                  // Failures are logged at debug level only, and the JS caller receives no signal.
                  Log.d(TAG, "Starting activity failed: $exception")
              }
          }
      }
  }

    @ReactMethod
    fun leaveFacility() {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                try {
                    val nodesResponse = capabilityClient.getCapability(
                        WEAR_CAPABILITY,
                        CapabilityClient.FILTER_REACHABLE
                    ).await()
                    val nodes = nodesResponse.nodes
                    Log.d(TAG, nodes.toString())

                    // Same fan-out as launchWorkout, but with an empty payload.
                    nodes.map { node ->
                        async {
                            messageClient.sendMessage(
                                node.id,
                                LEAVE_FACILITY_PATH,
                                byteArrayOf()
                            ).await()
                        }
                    }.awaitAll()
                    Log.d(TAG, "Leave facility request sent successfully")
                } catch (exception: Exception) {
                    Log.d(TAG, "Leave facility failed: $exception")
                }
            }
        }
    }

}
