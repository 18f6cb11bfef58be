/*
 * Runs each request on a new thread: it posts the body to baseUrl plus path, parses the reply as
 * an Envelope, and reports code, message, data and path to the callback on that thread, or the
 * exception on any failure. Cancelling only suppresses the callback, and the connection still
 * completes.
 */
package com.ralreza.prototype.network

import com.ralreza.prototype.data.proto.HongBaoProto.Envelope
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

interface NetCallback {
    fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?)
    fun onFailure(e: Exception?)
}

fun interface Cancelable {
    fun cancel()
}

/**
 * baseUrl must end with '/' because path is appended to it directly.
 */
class NetModel(private val baseUrl: String = System.getProperty("hongbao.server")) {

    fun request(path: String, data: ByteArray?, callback: NetCallback): Cancelable {
        val canceled = AtomicBoolean()
        thread {
            try {
                val connection = URL(baseUrl + path).openConnection().apply { doOutput = true }
                connection.getOutputStream().use { it.write(data ?: ByteArray(0)) }
                val reply = connection.getInputStream().use { Envelope.parseFrom(it) }
                if (!canceled.get()) callback.onSuccess(reply.code, reply.msg, reply.data.toByteArray(), path)
            } catch (e: Exception) {
                if (!canceled.get()) callback.onFailure(e)
            }
        }
        return Cancelable { canceled.set(true) }
    }
}
