package com.zenvaro.sms.forwarder

import java.net.URI

/** What the screen shows; account null means not paired. Times are epoch ms, 0 = none. */
internal data class HomeState(
  val account: String? = null,
  val endpoint: String = "",
  val enabled: Boolean = false,
  val smsAllowed: Boolean = false,
  val batteryExempt: Boolean = false,
  val authError: Boolean = false,
  val storageError: Boolean = false,
  val headline: String = "",
  val summary: String = "",
  val queued: Int = 0,
  val sent: Int = 0,
  val blocked: Int = 0,
  val receivedAt: Long = 0,
  val uploadedAt: Long = 0,
  val error: String = "",
  val notice: String = ""
)

/** What the user typed on the pairing screen, kept across rebuilds of the screen. */
internal class PairingDraft {
  var endpoint = ""
  var code = ""
  var consent = false
}

internal class ScreenActions(
  val pair: (String) -> Unit,
  val toggle: (Boolean) -> Unit,
  val scan: () -> Unit,
  val permission: () -> Unit,
  val background: () -> Unit,
  val tools: () -> Unit,
  val privacy: () -> Unit,
  val disconnect: () -> Unit,
  val reset: () -> Unit
)

internal object MessageIdentity {
  fun normalizeCode(code: String) = code.filterNot { it == ' ' || it == '-' }.uppercase()

  fun validCode(code: String) = Regex("[A-Z2-7]{16}").matches(code)
}

internal object ServerEndpoint {
  /** https://host[:port], host lower-cased; throws IllegalArgumentException for anything else. */
  fun normalize(value: String): String {
    val uri = URI.create(value.trim())
    val host = uri.host?.lowercase()
    require(
      uri.scheme.equals("https", true) && !host.isNullOrEmpty() && uri.rawUserInfo == null &&
        (uri.rawPath.isNullOrEmpty() || uri.rawPath == "/") &&
        uri.rawQuery == null && uri.rawFragment == null
    )
    return "https://" + host + if (uri.port == -1) "" else ":" + uri.port
  }
}
