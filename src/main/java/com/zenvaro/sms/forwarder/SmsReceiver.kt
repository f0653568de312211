package com.zenvaro.sms.forwarder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import kotlin.concurrent.thread

/** Queues each new SMS while paired and switched on, then uploads the queue in the background. */
class SmsReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent).orEmpty().filterNotNull()
    val store = Store(context)
    if (parts.isEmpty() || !store.paired() || !store.flag("enabled")) return
    store.queue(
      parts[0].displayOriginatingAddress.orEmpty(),
      parts.joinToString("") { it.displayMessageBody.orEmpty() },
      System.currentTimeMillis()
    )
    val result = goAsync()
    thread {
      try {
        RelayClient.upload(store)
      } finally {
        result.finish()
      }
    }
  }
}
