/*
 * Listens for Wear data-layer messages and, when the path matches the configured response path,
 * opens MainActivity carrying the payload text as an intent extra.
 */
package com.zenvario.gbeat.service

import android.content.Intent
import android.util.Log
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import com.zenvario.MainActivity
import com.zenvario.R

class DataLayerListenerService : WearableListenerService() {
    override fun onMessageReceived(messageEvent: MessageEvent) {
        super.onMessageReceived(messageEvent)
        Log.d(TAG, messageEvent.toString())
        // Decodes the bytes with the platform default charset, before the path check, so
        // non-matching messages are decoded too.
        val jsonString = String(messageEvent.data)
        if (messageEvent.path == getString(R.string.gbeat_response_data)) {
            applicationContext.startActivity(getIntent(jsonString))
        }
    }

    private fun getIntent(jsonString: String): Intent {
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.apply {
            // Needed because the activity is started from a service context, not an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Finishes any activities above an existing MainActivity in the task.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(getString(R.string.gbeat_intent_data), jsonString)
        }
        return intent
    }

    companion object {
        private const val TAG = "DataLayerService"
    }
}
