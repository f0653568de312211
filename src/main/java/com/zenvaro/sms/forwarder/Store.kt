package com.zenvaro.sms.forwarder

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The local store: pairing (endpoint, account, token), the switch, times, error and notice as
 * settings, and the message queue, each message pending, sent or blocked.
 */
internal class Store(context: Context) : SQLiteOpenHelper(context, NAME, null, 1) {
  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
    db.execSQL(
      "CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT NOT NULL, " +
        "body TEXT NOT NULL, received_at INTEGER NOT NULL, state TEXT NOT NULL)"
    )
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

  operator fun get(key: String): String =
    DatabaseUtils.stringForQuery(
      readableDatabase,
      "SELECT COALESCE(MAX(value), '') FROM settings WHERE key = ?",
      arrayOf(key)
    )

  operator fun set(key: String, value: Any) =
    writableDatabase.execSQL("INSERT OR REPLACE INTO settings VALUES (?, ?)", arrayOf(key, value.toString()))

  fun flag(key: String) = get(key) == "true"

  fun paired() = get("token").isNotEmpty()

  fun count(state: String) =
    DatabaseUtils.longForQuery(
      readableDatabase,
      "SELECT COUNT(*) FROM messages WHERE state = ?",
      arrayOf(state)
    ).toInt()

  fun home(smsAllowed: Boolean, batteryExempt: Boolean): HomeState {
    val enabled = flag("enabled")
    val authError = flag("authError")
    val (headline, summary) = when {
      authError -> "配对已失效" to "服务器不再接受这台手机，请解除配对后重新配对。"
      !enabled -> "转发已关闭" to "开启后，这台手机收到的新短信会上传到已配对的服务器。"
      !smsAllowed -> "缺少短信权限" to "转发已开启，但还不能接收短信，请允许接收短信。"
      else -> "正在转发" to "所有 SIM 卡收到的新短信会自动上传。"
    }
    val blocked = count("blocked")
    return HomeState(
      get("account").takeIf { paired() }, get("endpoint"), enabled, smsAllowed, batteryExempt,
      authError, false, headline, summary, count("pending") + blocked, count("sent"), blocked,
      get("receivedAt").toLongOrNull() ?: 0, get("uploadedAt").toLongOrNull() ?: 0, get("error"), get("notice")
    )
  }

  /** Keeps a new pairing; forwarding stays off and an old auth error is gone. */
  fun pair(endpoint: String, account: String, token: String) {
    forget()
    this["endpoint"] = endpoint
    this["account"] = account
    this["token"] = token
  }

  /** Forgets pairing, token, queue, counts, times and the switch. */
  fun forget() {
    writableDatabase.delete("messages", null, null)
    writableDatabase.delete("settings", null, null)
  }

  fun queue(sender: String, body: String, at: Long) {
    writableDatabase.execSQL(
      "INSERT INTO messages (sender, body, received_at, state) VALUES (?, ?, ?, 'pending')",
      arrayOf<Any>(sender, body, at)
    )
    this["receivedAt"] = at
  }

  /** Pending messages, oldest first. */
  fun pending(): List<Message> =
    readableDatabase.rawQuery(
      "SELECT id, sender, body, received_at FROM messages WHERE state = 'pending' ORDER BY id",
      null
    ).use { c ->
      generateSequence {
        if (c.moveToNext()) Message(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3)) else null
      }.toList()
    }

  fun mark(id: Long, state: String) =
    writableDatabase.execSQL("UPDATE messages SET state = ? WHERE id = ?", arrayOf<Any>(state, id))

  class Message(val id: Long, val sender: String, val body: String, val at: Long)

  companion object {
    const val NAME = "forwarder.db"
  }
}
