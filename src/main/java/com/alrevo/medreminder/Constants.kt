/*
 * Shared limits, a path name and user-facing Chinese messages for the reminder app. MSG_NOT_NOTIFY
 * is pre-parsed from HTML, so it carries bold and coloured spans rather than plain text.
 */
package com.alrevo.medreminder

import android.text.Html
import android.text.Spanned

const val MAX_REMINDER_COUNT = 10
const val MAX_THERAPY_COUNT = 5
const val MINI_PROGRAM_ID = "YOUR_MINI_PROGRAM_ID"
const val PORTRAIT_PATH = "portrait"

const val MSG_ACCESS_ERROR_PREFIX = "访问出错，请到微信公众号“服药精灵”反馈问题。错误代码："
const val MSG_CONN_ERROR = "无法连接到服务器"
/**
 * The text repeats the limit of 10 by hand, so changing MAX_REMINDER_COUNT needs this message
 * edited too; the same holds for the 5 in MSG_EXCEED_THERAPY_LIMIT.
 */
const val MSG_EXCEED_REMINDER_LIMIT = "抱歉，最多能添加10个提醒。"
const val MSG_EXCEED_THERAPY_LIMIT = "抱歉，一个提醒最多能添加5种药品。如果需要更多药品，请到微信公众号“服药精灵”给我们提建议。"
const val MSG_MIN_THERAPY_LIMIT = "抱歉，一个提醒至少要有一种药品。"

val MSG_NOT_NOTIFY: Spanned = Html.fromHtml("<strong>重要提示：</strong>为减少对用户打扰，提前点击<font color=\"#1A7BFF\">服药</font>按钮，今日<font color=\"#FA6A6A\">本次服药</font>将不再提醒！")
const val MSG_WAIT_LOGIN = "正在登录，请稍等"
const val MSG_WAIT_CONN = "请稍等"
