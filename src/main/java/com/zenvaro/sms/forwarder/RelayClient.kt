package com.zenvaro.sms.forwarder

import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/** The relay server's protocol: JSON in UTF-8 over HTTPS, the token as a bearer. */
internal class RelayClient(private val endpoint: String, private val token: String = "") {
  class Failure(val status: Int) : IOException("HTTP $status")

  fun pair(code: String) = call("POST", "/v1/pair", JSONObject().put("code", code))

  fun send(from: String, body: String, receivedAt: Long) {
    call("POST", "/v1/messages", JSONObject().put("from", from).put("body", body).put("receivedAt", receivedAt))
  }

  fun unpair() {
    call("DELETE", "/v1/pair", null)
  }

  private fun call(method: String, path: String, body: JSONObject?): JSONObject {
    val connection = URL(endpoint + path).openConnection() as HttpsURLConnection
    try {
      connection.requestMethod = method
      connection.connectTimeout = 15_000
      connection.readTimeout = 15_000
      if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
      if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
      }
      val status = connection.responseCode
      if (status !in 200..299) throw Failure(status)
      val text = connection.inputStream.use { String(it.readBytes()) }
      return if (text.isBlank()) JSONObject() else JSONObject(text)
    } finally {
      connection.disconnect()
    }
  }

  companion object {
    /** Sends with the store's pairing: "sent", "blocked" (4xx but 401), or null to wait. */
    fun deliver(store: Store, from: String, body: String, at: Long): String? =
      try {
        RelayClient(store["endpoint"], store["token"]).send(from, body, at)
        store["error"] = ""
        "sent"
      } catch (e: IOException) {
        val status = (e as? Failure)?.status ?: 0
        when {
          status == 401 -> store["authError"] = true
          status in 400..499 -> return "blocked"
          status == 0 -> store["error"] = "无法连接服务器，收到新短信或重新开启转发时会重试。"
          else -> store["error"] = "服务器暂时出错（HTTP $status），稍后会重试。"
        }
        null
      }

    /** Uploads the pending queue, oldest first, while paired, switched on and accepted. */
    fun upload(store: Store) = synchronized(this) {
      if (store.paired() && store.flag("enabled") && !store.flag("authError")) {
        for (message in store.pending()) {
          val state = deliver(store, message.sender, message.body, message.at) ?: break
          store.mark(message.id, state)
          if (state == "sent") store["uploadedAt"] = System.currentTimeMillis()
        }
      }
    }
  }
}
