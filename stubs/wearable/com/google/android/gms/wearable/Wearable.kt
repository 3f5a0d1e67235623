/*
 * Stand-in for Google Play services' Wearable data layer, which only works through Play services
 * and a paired watch. It keeps the paired watch nodes in this process and delivers messages to
 * them; only the members that the app calls are here. Tasks are the real play-services-tasks ones.
 */
package com.google.android.gms.wearable

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArrayList

object Wearable {
    /** The watches paired with this phone. */
    val nodes: MutableList<Node> = CopyOnWriteArrayList()

    fun getMessageClient(context: Context) = MessageClient()

    fun getCapabilityClient(context: Context) = CapabilityClient()
}

/** A paired watch: what it advertises, whether it can be reached now, and what it has received. */
class Node(val id: String, val capabilities: Set<String>, var isReachable: Boolean = true) {
    val messages: MutableList<MessageEvent> = CopyOnWriteArrayList()

    override fun toString() = "Node(id=$id, capabilities=$capabilities, reachable=$isReachable)"
}

class MessageEvent(val path: String, val data: ByteArray) {
    override fun toString() = "MessageEvent(path=$path, ${data.size} bytes)"
}

class CapabilityInfo(val name: String, val nodes: Set<Node>)

class CapabilityClient {
    companion object {
        const val FILTER_REACHABLE = 1
    }

    fun getCapability(name: String, filter: Int): Task<CapabilityInfo> {
        val nodes = Wearable.nodes.filter {
            name in it.capabilities && (filter != FILTER_REACHABLE || it.isReachable)
        }
        // Unlike Play services, which completes this task later off the calling thread, the task
        // here is already complete, as is sendMessage's.
        return Tasks.forResult(CapabilityInfo(name, nodes.toSet()))
    }
}

class MessageClient {
    /** Delivers the message to a reachable node; the result is the message's request id. */
    fun sendMessage(nodeId: String, path: String, data: ByteArray): Task<Int> {
        val node = Wearable.nodes.find { it.id == nodeId && it.isReachable }
            ?: return Tasks.forException(IllegalStateException("Node $nodeId is not reachable"))
        node.messages.add(MessageEvent(path, data))
        return Tasks.forResult(node.messages.size)
    }
}

/** Play services binds this service and hands it the messages that the watch sends. */
abstract class WearableListenerService : Service() {
    /**
     * Returns no binder, unlike Play services' class, whose onBind returns the binder that
     * delivers events; here onMessageReceived must be called directly.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(messageEvent: MessageEvent) {}
}
