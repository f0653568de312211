package com.zenvaro.sms.forwarder

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.provider.Telephony
import android.view.View
import android.view.ViewGroup
import android.widget.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import stubs.RelayServer

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication()
  private val relay = RelayServer()
  private var port = 0
  private val endpoint get() = "https://localhost:$port"
  private lateinit var controller: ActivityController<MainActivity>
  private val activity get() = controller.get()

  @Before
  fun start() {
    port = relay.start(0)
  }

  @After
  fun stop() = relay.stop()

  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()

  private fun views(v: View = activity.window.decorView): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

  private fun texts() = views().filterIsInstance<TextView>().joinToString("|") { it.text }

  private fun shows(text: String) = texts().contains(text)

  private fun <T : View> find(id: Int) = activity.findViewById<T>(id)!!

  private fun code() = find<EditText>(R.id.pairing_code).text.toString()

  private fun address() = activity.window.decorView.findViewWithTag<EditText>("server_endpoint")

  private fun click(text: String) = views().first { it is TextView && it.text == text }.performClick()

  private fun until(check: () -> Boolean) {
    repeat(400) {
      shadowOf(Looper.getMainLooper()).idle()
      if (check()) return
      Thread.sleep(25)
    }
    fail("timed out: " + texts())
  }

  private fun resume() = controller.pause().resume()

  private fun submit(address: String, code: String) {
    address().setText(address)
    find<EditText>(R.id.pairing_code).setText(code)
    find<CheckBox>(R.id.pairing_consent).isChecked = true
    find<View>(R.id.pairing_submit).performClick()
    until { activity.busy == null }
  }

  private fun paired(on: Boolean = false) {
    launch()
    submit("https://LOCALHOST:$port/", relay.issueCode())
    if (on) {
      shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
      find<View>(R.id.forwarding_switch).performClick()
      until { activity.busy == null }
    }
  }

  /** A GSM SMS-DELIVER PDU from 10086 with a UCS-2 body. */
  private fun sms(body: String) {
    val text = body.toByteArray(Charsets.UTF_16BE)
    val head = intArrayOf(0, 4, 5, 0x81, 0x01, 0x80, 0xF6, 0, 8, 0x62, 0x21, 0x71, 0x21, 0x43, 0x65, 0, text.size)
    val pdu = head.map { it.toByte() }.toByteArray() + text
    app.sendBroadcast(
      Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
    )
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun store() = Store(app)

  @Test
  fun startShowsPairingWithIcon() {
    launch()
    assertTrue(shows("连接这台手机"))
    val icon = views().filterIsInstance<ImageView>().single()
    assertEquals(R.drawable.ic_app, shadowOf(icon.drawable).createdFromResId)
  }

  @Test
  fun submitChecksAddressThenCodeThenConsent() {
    launch()
    val address = address()
    val code = find<EditText>(R.id.pairing_code)
    val consent = find<CheckBox>(R.id.pairing_consent)
    val submit = find<View>(R.id.pairing_submit)
    address.setText("http://localhost")
    code.setText("ABCD")
    submit.performClick()
    assertTrue(address.error != null && code.error == null)
    address.setText(endpoint)
    submit.performClick()
    assertTrue(code.error != null && consent.error == null)
    code.setText("abcd-2345-efgh-6723")
    submit.performClick()
    assertTrue(consent.error != null)
    assertFalse(store().paired())
  }

  @Test
  fun unreadableStoreShowsErrorAndResetBringsBackPairing() {
    app.getDatabasePath(Store.NAME).mkdirs()
    launch()
    assertTrue(shows("本地数据暂不可用"))
    click("清除本地数据")
    assertTrue(shows("连接这台手机"))
  }

  @Test
  fun relayCodePairsAndHomeShowsAccount() {
    paired()
    assertTrue(shows("服务器：$endpoint"))
    assertTrue(shows("已连接 · iPhone "))
    assertTrue(shows("转发已关闭"))
  }

  @Test
  fun wrongCodeStaysOnPairingWithToast() {
    launch()
    submit(endpoint, "AAAA-AAAA-AAAA-AAAA")
    assertTrue(ShadowToast.getTextOfLatestToast().contains("配对码错误或已过期"))
    assertEquals("AAAA-AAAA-AAAA-AAAA", code())
    assertFalse(store().paired())
  }

  @Test
  fun unpairingReturnsToPairingAndRevokesToken() {
    paired()
    val token = store()["token"]
    click("解除配对")
    until { activity.busy == null }
    assertTrue(shows("连接这台手机"))
    assertEquals(endpoint, address().text.toString())
    try {
      RelayClient(endpoint, token).send("10086", "x", 1)
      fail()
    } catch (e: RelayClient.Failure) {
      assertEquals(401, e.status)
    }
  }

  @Test
  fun scanResultFillsCode() {
    launch()
    click("扫描 iPhone 配对码")
    val scan = shadowOf(activity).nextStartedActivityForResult
    assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
    shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "AB-CD"))
    assertEquals("AB-CD", code())
  }

  @Test
  fun smsReachesRelayAndSyncCardCountsIt() {
    paired(on = true)
    sms("验证码 123456")
    until { store().count("sent") == 1 }
    assertTrue(relay.messages.single().endsWith(" 10086: 验证码 123456"))
    resume()
    assertTrue(shows("|正在转发|"))
    assertTrue(shows("0|待发送|1|已上传|0|需处理"))
    assertFalse(shows("暂无记录"))
  }

  @Test
  fun switchedOffQueuesNothing() {
    paired()
    sms("hello")
    resume()
    assertTrue(shows("0|待发送|0|已上传|0|需处理"))
    assertTrue(shows("最近收到     暂无记录"))
  }

  @Test
  fun revokedTokenGivesAuthWarning() {
    paired(on = true)
    RelayClient(endpoint, store()["token"]).unpair()
    sms("hello")
    until { store().flag("authError") }
    resume()
    assertTrue(shows("配对已失效"))
    assertTrue(shows("1|待发送"))
  }

  @Test
  fun rejectedMessageCountsAsBlocked() {
    paired(on = true)
    sms("")
    until { store().count("blocked") == 1 }
    resume()
    assertTrue(shows("0|待发送|0|已上传|1|需处理"))
  }

  @Test
  fun serverDownKeepsMessagePendingUntilSwitchedOnAgain() {
    paired(on = true)
    relay.stop()
    sms("hello")
    until { store()["error"].isNotEmpty() }
    resume()
    assertTrue(shows("1|待发送|0|已上传"))
    assertTrue(shows("无法连接服务器"))
    relay.start(port)
    find<View>(R.id.forwarding_switch).performClick()
    find<View>(R.id.forwarding_switch).performClick()
    until { activity.busy == null }
    assertEquals(1, relay.messages.size)
    assertTrue(shows("0|待发送|1|已上传"))
    assertFalse(shows("无法连接服务器"))
  }

  @Test
  fun permissionGrantHidesItsButton() {
    paired()
    click("允许接收短信")
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.RECEIVE_SMS), request.requestedPermissions.toList())
    shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
    assertFalse(shows("允许接收短信"))
  }

  @Test
  fun backgroundOpensBatterySettingsByExemption() {
    paired()
    click("后台运行设置")
    val request = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
    assertEquals("package:" + app.packageName, request.dataString)
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    resume()
    assertTrue(shows("已获系统电池优化豁免"))
    click("后台运行设置")
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
  }

  @Test
  fun toolsExplainsPairingCodeWhenNotPaired() {
    launch()
    click("如何获取配对码？")
    val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    assertTrue(message.contains("设置 → 安卓设备与配对") && message.contains("10 分钟"))
  }

  @Test
  fun toolsSendsOneTestMessageWhenPaired() {
    paired()
    click("连接检查与测试")
    until { activity.busy == null }
    assertEquals(1, relay.messages.size)
    assertTrue(shows("连接正常，测试消息已送达服务器"))
    assertTrue(shows("0|待发送|0|已上传"))
  }

  @Test
  fun privacyNamesServerEncryptionAndVersion() {
    paired()
    click("private-sms-client  1.1.1  ·  隐私与帮助")
    val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
    assertEquals("隐私与帮助", dialog.title)
    val message = dialog.message.toString()
    assertTrue(message.contains(endpoint) && message.contains("不是端到端加密") && message.contains("版本 1.1.1"))
  }

  @Test
  fun codeIsNormalizedThenChecked() {
    assertEquals("ABCD2345EFGH6723", MessageIdentity.normalizeCode(" abcd-2345 efgh-6723"))
    assertTrue(MessageIdentity.validCode("ABCD2345EFGH6723"))
    for (bad in listOf("ABCD2345EFGH672", "ABCD2345EFGH67231", "ABCD2345EFGH6781", "abcd2345efgh6723")) {
      assertFalse(bad, MessageIdentity.validCode(bad))
    }
  }

  @Test
  fun endpointIsHttpsHostAndPortOnly() {
    assertEquals("https://sms.example", ServerEndpoint.normalize("  HTTPS://SMS.Example/ "))
    assertEquals("https://sms.example:8443", ServerEndpoint.normalize("https://sms.example:8443"))
    for (bad in listOf(
      "", "http://sms.example", "sms.example", "https://", "https://u:p@sms.example",
      "https://sms.example/relay", "https://sms.example?a=1", "https://sms.example#x", "https://a b"
    )) {
      try {
        ServerEndpoint.normalize(bad)
        throw AssertionError(bad)
      } catch (expected: IllegalArgumentException) {
      }
    }
  }
}
