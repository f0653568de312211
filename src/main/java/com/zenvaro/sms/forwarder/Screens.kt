/*
 * Builds the app's whole screen in code as a tree of vertical LinearLayouts, rebuilt from scratch
 * on every render call. The state decides what is shown: a storage-error view, the pairing form
 * when there is no account, or the paired home view. Typed pairing input is written straight into
 * the mutable PairingDraft, so a later render can restore it. Buttons, the switch and links only
 * call the lambdas in ScreenActions. A non-null busy string disables most controls and adds a
 * progress row, and small private helpers keep the shared styling and dp sizing.
 */
package com.zenvaro.sms.forwarder

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps no view references between renders, so anything that must outlive one render has to live
 * in PairingDraft, HomeState or the caller.
 */
internal class Screens(
  private val context: Context,
  private val actions: ScreenActions
) {
  private val ink = Color.rgb(25, 37, 59)
  private val muted = Color.rgb(103, 115, 137)
  private val primary = Color.rgb(60, 83, 216)
  private val line = Color.rgb(232, 236, 243)
  private val surface = Color.rgb(245, 247, 251)
  private val green = Color.rgb(27, 118, 91)

  /**
   * Returns a new root on each call. The branch order matters: a storage error wins even when an
   * account exists, and only otherwise does a null account select the pairing form. The progress
   * row and footer are appended after the chosen branch, so they always sit at the bottom.
   */
  fun render(state: HomeState, draft: PairingDraft, busy: String?): LinearLayout {
    val root = column().apply {
      setPadding(dp(22), dp(24), dp(22), dp(24))
    }
    header(root)
    if (state.storageError) {
      root.addView(text("本地数据暂不可用", 26f, bold = true))
      space(root, 12)
      root.addView(text("请先重启手机。如果仍无法恢复，可以清除本机数据并重新配对。", color = muted))
      // This is the only action offered in the storage-error state, and it is disabled while busy
      // like the others.
      button(root, "清除本地数据", enabled = busy == null, action = actions.reset)
    } else if (state.account == null) pairing(root, draft, busy) else home(root, state, busy)
    // The busy string doubles as the label beside the spinner, so callers pass readable progress
    // text rather than a flag.
    if (busy != null) {
      val progress = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(18), 0, 0)
      }
      progress.addView(
        ProgressBar(context),
        LinearLayout.LayoutParams(dp(20), dp(20))
      )
      progress.addView(
        text(busy, 14f, muted),
        LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { marginStart = dp(10) }
      )
      root.addView(progress)
    }
    space(root, 20)
    // A plain TextView made clickable and focusable with a 48dp minimum height so it works as a
    // touch target, and its contentDescription gives screen readers a fuller label than the
    // visible text.
    root.addView(
      text("private-sms-client  1.1.1  ·  隐私与帮助", 12f, muted).apply {
        gravity = Gravity.CENTER
        minHeight = dp(48)
        setOnClickListener { actions.privacy() }
        isFocusable = true
        contentDescription = "版本 1.1.1，查看隐私与帮助"
      }
    )
    return root
  }

  /**
   * Both text fields copy every change into draft, and both of their watchers are attached after
   * setText. Restoring the saved values on a re-render therefore does not count as a user edit.
   */
  private fun pairing(root: LinearLayout, draft: PairingDraft, busy: String?) {
    root.addView(text("短信，随身可见。", 29f, bold = true))
    space(root, 10)
    root.addView(text("连接备用手机，把新短信同步到你的收件箱。", color = muted))
    val card = card(root)
    card.addView(text("连接这台手机", 20f, bold = true))
    space(card, 10)
    card.addView(
      text("在 iPhone 的“设置 → 安卓设备与配对”中生成配对码，有效期 10 分钟。", 14f, muted)
    )
    space(card, 14)
    card.addView(text("服务器地址", 13f, muted))
    // Identified by a tag rather than an id, unlike the code field, checkbox and submit button.
    val endpoint = EditText(context).apply {
      tag = "server_endpoint"
      contentDescription = "服务器地址"
      hint = "https://sms.example"
      inputType =
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
      isSingleLine = true
      textSize = 14f
      setText(draft.endpoint)
      isEnabled = busy == null
      // Autofill is switched off for this field and the code field so the system does not offer
      // saved entries there.
      importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
    }
    card.addView(
      endpoint,
      LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      )
    )
    card.addView(
      text("与 iPhone 连接的服务器保持一致。切换服务器需要重新配对。", 12f, muted)
    )
    button(card, "扫描 iPhone 配对码", enabled = busy == null, action = actions.scan)
    space(card, 18)
    val code = EditText(context).apply {
      id = R.id.pairing_code
      hint = "XXXX-XXXX-XXXX-XXXX"
      textSize = 17f
      typeface = Typeface.MONOSPACE
      inputType =
        InputType.TYPE_CLASS_TEXT or
          InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
          InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
      setSingleLine(true)
      // With select-all off and the cursor moved to the end after setText, focusing a restored
      // code lets the user keep typing instead of replacing it.
      setSelectAllOnFocus(false)
      setPadding(dp(12), dp(14), dp(12), dp(14))
      background = shape(surface, 12, line)
      importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
      contentDescription = "配对码"
      setText(draft.code)
      setSelection(text.length)
      isEnabled = busy == null
      addTextChangedListener(
        object : TextWatcher {
          override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
          ) = Unit
          override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
          ) {
            // The whole text is copied on every keystroke, and any error left by a failed submit
            // is cleared as soon as the user edits.
            draft.code = s.toString()
            error = null
          }
          override fun afterTextChanged(s: Editable?) = Unit
        }
      )
    }
    card.addView(
      code,
      LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      )
    )
    space(card, 8)
    card.addView(text("16 位字符，横线和空格可以省略。", 12f, muted))
    space(card, 20)
    // The consent sentence names the endpoint as it was at render time; the endpoint watcher below
    // rebuilds it so the text always matches what is being agreed to.
    val consentSubject = text(
      "开启转发后，所有 SIM 卡的新 SMS（可能含验证码）会上传到 " +
        "${draft.endpoint}，供已配对的接收端查看。服务器运营者可解密短信；当前不是端到端加密。",
      13f,
      muted
    )
    card.addView(consentSubject)
    val consent = CheckBox(context).apply {
      id = R.id.pairing_consent
      text = "我已了解并同意短信上传"
      textSize = 13f
      setTextColor(ink)
      minHeight = dp(48)
      isChecked = draft.consent
      isEnabled = busy == null
      // Unchecking also clears the error set by a submit attempt without consent.
      setOnCheckedChangeListener { _, checked ->
        draft.consent = checked
        error = null
      }
    }
    // Changing the server invalidates the earlier consent, which named the old server.
    endpoint.addTextChangedListener(
      object : TextWatcher {
        override fun beforeTextChanged(
          s: CharSequence?,
          start: Int,
          count: Int,
          after: Int
        ) = Unit
        override fun onTextChanged(
          s: CharSequence?,
          start: Int,
          before: Int,
          count: Int
        ) {
          // Registered only here because it needs consent and consentSubject to exist already.
          // Both the checkbox and draft.consent are reset, so a re-render after an edit also shows
          // consent as not given.
          draft.endpoint = s.toString()
          endpoint.error = null
          consent.isChecked = false
          draft.consent = false
          consentSubject.text =
            "开启转发后，所有 SIM 卡的新 SMS（可能含验证码）会上传到 " +
              "${draft.endpoint}，供已配对的接收端查看。服务器运营者可解密短信；当前不是端到端加密。"
        }
        override fun afterTextChanged(s: Editable?) = Unit
      }
    )
    card.addView(consent)
    // Checks run in a fixed order (endpoint, then code, then consent), and only the first failure
    // gets an error and focus. For example, a bad endpoint with a blank code shows only the
    // endpoint error. The normalized endpoint is used here only as a check; actions.pair receives
    // just the code.
    button(
      card,
      if (busy == null) "配对这台手机" else "正在连接…",
      primary = true,
      enabled = busy == null
    ) {
      // Reads the field itself rather than draft.code; the watcher keeps the two equal.
      val normalized = MessageIdentity.normalizeCode(code.text.toString())
      // runCatching turns any exception thrown by normalize into the failure case below.
      val endpointValue = runCatching { ServerEndpoint.normalize(draft.endpoint) }
      when {
        endpointValue.isFailure -> {
          endpoint.error = "请输入 HTTPS 服务地址，不含路径、参数或密码"
          endpoint.requestFocus()
        }
        !MessageIdentity.validCode(normalized) -> {
          code.error = "请输入完整的 16 位配对码（字母或数字 2–7）"
          code.requestFocus()
        }
        !consent.isChecked -> {
          consent.error = "请先同意短信上传说明"
          consent.requestFocus()
        }
        else -> actions.pair(normalized)
      }
    }.id = R.id.pairing_submit
    space(root, 18)
    root.addView(
      text(
        "配对后，由你决定何时开启转发。\n不读取历史短信，不发送短信。",
        13f,
        muted
      )
    )
    link(root, "如何获取配对码？") { actions.tools() }
  }

  /**
   * Called only when state.account is non-null, which is why the account line below can fall back
   * on a blank name without handling null.
   */
  private fun home(root: LinearLayout, state: HomeState, busy: String?) {
    root.addView(text("你的短信，在这里连接。", 15f, muted))
    space(root, 8)
    root.addView(text("服务器：" + state.endpoint, 12f, muted))
    val forward = card(root)
    val title = LinearLayout(context).apply {
      gravity = Gravity.CENTER_VERTICAL
    }
    title.addView(
      LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(text("短信转发", 21f, bold = true))
        space(this, 8)
        addView(
          text(
            state.headline,
            13f,
            if (state.authError || (state.enabled && !state.smsAllowed)) {
              Color.rgb(156, 85, 20)
            } else if (state.enabled) {
              green
            } else {
              muted
            }
          )
        )
      },
      LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
    )
    // isChecked is set before the listener is attached, so the initial value does not call toggle.
    // jumpDrawablesToCurrentState skips the animation from the default position.
    val toggle = Switch(context).apply {
      id = R.id.forwarding_switch
      contentDescription = "短信转发"
      isChecked = state.enabled
      isEnabled = busy == null
      minHeight = dp(48)
      minWidth = dp(56)
      // ColorStateList picks the first matching state set, so disabled must come before checked,
      // and the empty set acts as the fallback.
      thumbTintList = ColorStateList(
        arrayOf(
          intArrayOf(-android.R.attr.state_enabled),
          intArrayOf(android.R.attr.state_checked),
          intArrayOf()
        ),
        intArrayOf(
          Color.LTGRAY,
          primary,
          Color.rgb(154, 165, 184)
        )
      )
      trackTintList = ColorStateList(
        arrayOf(
          intArrayOf(android.R.attr.state_checked),
          intArrayOf()
        ),
        intArrayOf(Color.rgb(203, 210, 249), line)
      )
      jumpDrawablesToCurrentState()
      // Comparing with state.enabled means a change that only restores the shown state triggers no
      // action.
      setOnCheckedChangeListener { _, checked ->
        if (checked != state.enabled) actions.toggle(checked)
      }
    }
    title.addView(toggle)
    forward.addView(title)
    space(forward, 20)
    forward.addView(text(state.summary, 14f, muted))
    if (!state.smsAllowed) {
      button(forward, "允许接收短信", primary = true, enabled = busy == null, action = actions.permission)
    }
    val sync = card(root)
    sync.addView(text("同步概况", 17f, bold = true))
    space(sync, 20)
    val metrics = LinearLayout(context)
    // Blocked items are taken out of the queued count so each one is shown only under the third
    // metric; for example, queued 5 and blocked 2 display 3 and 2.
    metric(metrics, (state.queued - state.blocked).toString(), "待发送")
    metric(metrics, state.sent.toString(), "已上传")
    metric(
      metrics,
      state.blocked.toString(),
      "需处理",
      if (state.blocked > 0) {
        Color.rgb(156, 85, 20)
      } else {
        ink
      }
    )
    sync.addView(metrics)
    space(sync, 20)
    sync.addView(
      View(context).apply {
        setBackgroundColor(line)
      },
      LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(1)
      )
    )
    space(sync, 16)
    sync.addView(text("最近收到     " + time(state.receivedAt), 13f, muted))
    space(sync, 10)
    sync.addView(text("最近上传     " + time(state.uploadedAt), 13f, muted))
    space(sync, 14)
    sync.addView(text("上传成功表示服务器已接收，接收端提醒需另行确认。", 12f, muted))
    // The card appears only if at least one text is non-blank, and the filter drops the blank one.
    // An empty error with a notice therefore shows just the notice, with no leading blank lines.
    if (state.error.isNotBlank() || state.notice.isNotBlank()) {
      val notice = card(root)
      notice.addView(text("需要留意", 16f, bold = true))
      space(notice, 10)
      notice.addView(
        text(
          listOf(state.error, state.notice).filter(String::isNotBlank).joinToString("\n\n"),
          14f,
          muted
        )
      )
    }
    val device = card(root)
    device.addView(text("设备与连接", 17f, bold = true))
    space(device, 8)
    device.addView(
      text("已连接 · " + state.account?.ifBlank { "我的收件箱" }, 13f, green)
    )
    button(device, "后台运行设置", enabled = busy == null, action = actions.background)
    button(device, "连接检查与测试", enabled = busy == null, action = actions.tools)
    space(device, 12)
    device.addView(
      text(
        if (state.batteryExempt) {
          "已获系统电池优化豁免，仍需留意厂商后台限制。"
        } else {
          "建议允许后台运行，让锁屏时的转发更稳定。"
        },
        12f,
        muted
      )
    )
    // Added to root rather than to a card, so it sits apart below all the cards.
    button(root, "解除配对", enabled = busy == null, action = actions.disconnect)
  }

  /**
   * Each column gets zero width and weight 1, so however many metrics are added, they split the
   * row equally.
   */
  private fun metric(
    row: LinearLayout,
    value: String,
    label: String,
    valueColor: Int = ink
  ) {
    row.addView(
      LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(text(value, 28f, valueColor, true))
        space(this, 6)
        addView(text(label, 12f, muted))
      },
      LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
    )
  }

  private fun header(root: LinearLayout) {
    root.addView(
      LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(
          ImageView(context).apply {
            setImageResource(R.drawable.ic_app)
            // The icon is decorative, and the app name beside it already gives the meaning.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
          },
          LinearLayout.LayoutParams(dp(32), dp(32))
        )
        addView(
          text("private-sms-client", 23f, bold = true),
          LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
          ).apply { marginStart = dp(10) }
        )
      }
    )
    space(root, 26)
  }

  /**
   * Adds itself to root with a 16dp top margin before returning, so callers only fill it. The
   * order of card calls is the order on screen.
   */
  private fun card(root: LinearLayout): LinearLayout =
    column().apply {
      setPadding(dp(20), dp(22), dp(20), dp(22))
      background = shape(Color.WHITE, 20)
      root.addView(
        this,
        LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(16) }
      )
    }

  /**
   * Adds itself to parent and returns the Button so callers can set an id. Disabled buttons are
   * dimmed to 0.6 alpha as well as made non-clickable. minHeight and minimumHeight are separate
   * TextView and View minimums, so both are set. A null stateListAnimator removes the default
   * press elevation animation.
   */
  private fun button(
    parent: LinearLayout,
    label: String,
    primary: Boolean = false,
    enabled: Boolean = true,
    action: () -> Unit
  ): Button =
    Button(context).apply {
      text = label
      textSize = 15f
      isAllCaps = false
      minHeight = dp(52)
      minimumHeight = dp(52)
      setPadding(dp(16), dp(12), dp(16), dp(12))
      stateListAnimator = null
      setTextColor(if (primary) Color.WHITE else this@Screens.primary)
      background = RippleDrawable(
        ColorStateList.valueOf(0x223C53D8),
        shape(if (primary) this@Screens.primary else surface, 14),
        null
      )
      isEnabled = enabled
      alpha = if (enabled) 1f else 0.6f
      parent.addView(
        this,
        LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(14) }
      )
      setOnClickListener { action() }
    }

  /**
   * Uses the default enabled value, so a link stays clickable even while busy.
   */
  private fun link(parent: LinearLayout, label: String, action: () -> Unit): Button =
    button(parent, label, action = action)

  private fun column() = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
  }

  /**
   * Font padding is turned off and 4dp of extra line spacing is added, so spacing comes from the
   * layout rather than from the font.
   */
  private fun text(
    value: String,
    size: Float = 15f,
    color: Int = ink,
    bold: Boolean = false
  ) = TextView(context).apply {
    text = value
    textSize = size
    setTextColor(color)
    includeFontPadding = false
    setLineSpacing(dp(4).toFloat(), 1.0f)
    if (bold) setTypeface(null, Typeface.BOLD)
  }

  private fun space(parent: LinearLayout, height: Int) {
    // A 1px-wide empty view whose height in dp sets the vertical gap.
    parent.addView(View(context), LinearLayout.LayoutParams(1, dp(height)))
  }

  /**
   * The stroke is optional; the code field passes one for a 1dp border, while cards and buttons
   * have none.
   */
  private fun shape(
    fill: Int,
    radius: Int,
    stroke: Int? = null
  ) = GradientDrawable().apply {
    setColor(fill)
    cornerRadius = dp(radius).toFloat()
    if (stroke != null) setStroke(dp(1), stroke)
  }

  /**
   * Zero means nothing has been recorded yet. Other values are epoch milliseconds formatted in the
   * default locale and time zone.
   */
  private fun time(value: Long) =
    if (value == 0L) "暂无记录"
    else SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(value))

  /**
   * Truncates toward zero; for example, 22dp at density 2.75 gives 60.5, which becomes 60 pixels.
   */
  private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
}
