package com.zenvaro.sms.forwarder

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.ScrollView
import android.widget.Toast
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/** The start: renders the store's state and runs the screen's actions. */
class MainActivity : Activity() {
  private val draft = PairingDraft()
  private lateinit var store: Store
  private lateinit var screens: Screens
  private var shown = HomeState()
  internal var busy: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    store = Store(this)
    screens = Screens(
      this,
      ScreenActions(::pair, ::toggle, ::scan, ::permission, ::background, ::tools, ::privacy, ::disconnect, ::reset)
    )
    render()
  }

  override fun onResume() {
    super.onResume()
    render()
  }

  private fun render() {
    shown = try {
      store.home(
        checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED,
        getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(packageName)
      )
    } catch (e: Exception) {
      HomeState(storageError = true)
    }
    setContentView(ScrollView(this).apply { addView(screens.render(shown, draft, busy)) })
  }

  /** Runs job off the main thread while busy shows label; a text it returns is shown as a Toast. */
  private fun work(label: String, job: () -> String?) {
    busy = label
    render()
    thread {
      val message = try {
        job()
      } catch (e: Exception) {
        "操作失败，请稍后再试"
      }
      runOnUiThread {
        busy = null
        message?.let(::toast)
        render()
      }
    }
  }

  private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

  private fun dialog(title: String, message: String) {
    AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("知道了", null).show()
  }

  private fun pair(code: String) = work("正在连接…") {
    try {
      val endpoint = ServerEndpoint.normalize(draft.endpoint)
      val reply = RelayClient(endpoint).pair(code)
      store.pair(endpoint, reply.getString("account"), reply.getString("token"))
      draft.code = ""
      null
    } catch (e: RelayClient.Failure) {
      if (e.status == 404) "配对码错误或已过期，请在 iPhone 上重新生成" else "配对失败（HTTP ${e.status}）"
    } catch (e: IOException) {
      "无法连接服务器，请检查地址和网络"
    }
  }

  private fun toggle(on: Boolean) {
    store["enabled"] = on
    if (on) work("正在上传…") { RelayClient.upload(store); null } else render()
  }

  private fun scan() {
    try {
      startActivityForResult(Intent("com.google.zxing.client.android.SCAN"), SCAN)
    } catch (e: ActivityNotFoundException) {
      toast("没有可以扫码的应用，请手动输入配对码")
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    val code = data?.getStringExtra("SCAN_RESULT")
    if (requestCode == SCAN && resultCode == RESULT_OK && code != null) {
      draft.code = code
      render()
    }
  }

  private fun permission() = requestPermissions(arrayOf(Manifest.permission.RECEIVE_SMS), 1)

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
    render()

  private fun background() = startActivity(
    if (shown.batteryExempt) {
      Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    } else {
      Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
    }
  )

  /** Not paired: how to get a code. Paired: one test message, neither queued nor counted. */
  private fun tools() {
    if (shown.account == null) {
      dialog(
        "如何获取配对码？",
        "在 iPhone 的“设置 → 安卓设备与配对”中生成配对码，有效期 10 分钟。\n\n" +
          "两台手机要填写同一个服务器地址，然后在这里输入或扫描配对码。"
      )
    } else {
      work("正在检查连接…") {
        val at = System.currentTimeMillis()
        val state = RelayClient.deliver(store, "private-sms-client", "连接测试：这是一条测试消息。", at)
        store["notice"] = if (state != "sent") "" else
          "连接正常，测试消息已送达服务器（" + SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(at)) + "）。"
        if (state == "blocked") store["error"] = "服务器拒绝了测试消息。"
        null
      }
    }
  }

  private fun privacy() = dialog(
    "隐私与帮助",
    "开启转发后，这台手机收到的每条新短信（发件人、内容、收到时间）会上传到" +
      (if (shown.account == null) "已配对的服务器；目前尚未配对任何服务器" else "服务器 " + shown.endpoint) +
      "，供已配对的接收端查看。服务器运营者可以解密短信，当前不是端到端加密。\n\n" +
      "不读取历史短信，也不发送短信。\n\n要停止上传，请关闭“短信转发”开关，或解除配对。\n\n" +
      "版本 " + BuildConfig.VERSION_NAME
  )

  /** The server may be unreachable; the phone forgets the pairing all the same. */
  private fun disconnect() {
    draft.endpoint = shown.endpoint
    work("正在解除配对…") {
      runCatching { RelayClient(store["endpoint"], store["token"]).unpair() }
      store.forget()
      null
    }
  }

  private fun reset() {
    store.close()
    deleteDatabase(Store.NAME)
    render()
  }

  private companion object {
    const val SCAN = 7
  }
}
