/*
 * Makes the app's HTTP calls to the reminder server through Fuel. Each method builds form
 * parameters or a JSON body, deserializes the reply with Gson and passes the result to
 * caller-supplied callbacks. Most calls first read the stored user and box IDs from Persistence.
 * The login calls write user, box and clinic-project data back through saveUserInfoAndClinicBrief,
 * so later calls pick up that user. When a reply carries a numeric code, 0 means success; another
 * code or a transport failure goes to handleErrorResponse, which shows a dialog on the given
 * Activity, and then to the error callback if the method takes one. Requests are asynchronous: a
 * method returns once its request is started, and its callbacks run when Fuel delivers the
 * response.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.alrevo.medreminder.util.alertMessageDialog
import com.alrevo.medreminder.util.dateToStr
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.gson.responseObject
import com.google.gson.Gson
import java.io.File
import java.util.Date

/**
 * Holds no mutable state of its own, only constant paths. Per-user data such as the user and box
 * IDs is read from Persistence on each call, so a call always uses whatever was stored last.
 */
object Repo {

  // URL path definitions
  private const val PATH_AUTH_CODE = "/medreminder/authcode/sms"
  private const val PATH_LOGIN = "/medreminder/user/login"
  private const val PATH_LOGIN_BY_BOX = "/medreminder/user/loginwithboxsecret"
  private const val PATH_LOGIN_WITH_WECHAT = "/medreminder/user/loginwithwechat"
  private const val PATH_LOGIN_WITH_QQ = "/medreminder/user/loginwithqq"
  private const val PATH_RESET_PWD = "/medreminder/user/resetpwd"
  private const val PATH_USER_INFO = "/medreminder/user/userinfo"
  private const val PATH_BIND_PHONE = "/medreminder/user/bindphone"
  private const val PATH_REGISTER = "/medreminder/user/signup"
  private const val PATH_BIND_BOX = "/medreminder/user/bindbox"
  private const val PATH_UNBIND_BOX = "/medreminder/user/unbindbox"
  private const val PATH_BOX = "/medreminder/user/box"
  private const val PATH_WEATHER = "/common/weather/today"
  /**
   * Shared by fetchBoxMessages (GET) and postSendBoxMessage (POST); only the HTTP method tells the
   * two requests apart.
   */
  private const val PATH_BOX_MESSAGE = "/medreminder/boxmessage"
  private const val PATH_TODAY = "/medreminder/user/today"
  private const val PATH_ADD_REMINDER = "/medreminder/reminder/add"
  private const val PATH_UPDATE_REMINDER = "/medreminder/reminder/update"
  private const val PATH_REMOVE_REMINDER = "/medreminder/reminder/remove"
  private const val PATH_REMINDER_SYNC_TO_BOX = "/medreminder/reminder/synctobox"
  private const val PATH_ADD_RECORD = "/medreminder/record/add"
  private const val PATH_DELETE_RECORD = "/medreminder/record/delete"
  private const val PATH_FETCH_RECORD_MONTHLY = "/medreminder/record/monthly"
  private const val PATH_FETCH_RECORD_STATS_ALL = "/medreminder/record/stats"
  private const val PATH_FETCH_RECORD_STATS_YEAR_AND_MONTH = "/medreminder/health/stats/record"
  private const val PATH_MISSING_RECORDS = "/medreminder/record/missing"
  /**
   * Shared by fetchBasicProfile, which sends a GET query, and postUpdateBasicProfile, which sends
   * a POST with a JSON body.
   */
  private const val PATH_BASIC_PROFILE = "/medreminder/userprofile/basic"
  /**
   * Shared by fetchDayHealth (GET with query parameters) and postUpdateHealth (POST with a JSON
   * body).
   */
  private const val PATH_HEALTH_DAY = "/medreminder/health/day"
  /**
   * Shared by fetchAllDiary (GET) and postAddOrUpdateDiary (POST with form fields).
   */
  private const val PATH_DIARY = "/medreminder/health/diary"
  private const val PATH_RECOMMEND_ARTICLE = "/medreminder/article/feature"
  private const val PATH_BANNER_ARTICLE = "/medreminder/article/banner"
  private const val PATH_TAG_ARTICLE = "/medreminder/article/tag" // <tag>
  private const val PATH_MEDICINE_INSTRUCTION = "/common/medicine/instruction"
  private const val PATH_BOX_RECORDS = "/medreminder/box/addrecords"
  private const val PATH_WRITE_OFF = "/medreminder/user/writeoff"
  private const val PATH_UPLOAD_DIARY_PHOTO = "/medreminder/health/upload-diary-photo"
  private const val PATH_UPLOAD_MEDICINE_PHOTO = "/medreminder/user/upload-medicine-photo"
  private const val PATH_UPLOAD_AVATAR = "/medreminder/user/upload-avatar"

  /**
   * Sent only by postRegister and the box, WeChat and QQ logins; the phone login in postLogin does
   * not include it.
   */
  private const val PLATFORM = "android"

  // 获取手机验证码
  fun postAuthCode(context: Activity, phone: String, type: Int, errorCallback: () -> Unit) {
    // Has no success callback: a code of 0 does nothing, so the caller learns only about failures.
    // The Int type is form-encoded from its string form.
    Fuel.post(PATH_AUTH_CODE, listOf("phone" to phone, "type" to type))
      .responseObject<BaseResponse> { _, _, result ->
        result.fold({
          // A non-zero code means the server answered but refused. Its own message is shown before
          // errorCallback runs, so a caller that resets UI in errorCallback does so with the
          // dialog already up.
          if (it.code != 0) {
            handleErrorResponse(context, it.code, it.message)
            errorCallback()
          }
        }, {
          // The failure branch covers both transport errors and bad replies. With no response at
          // all, Fuel's empty response has status -1, which handleErrorResponse shows as an
          // unreachable server. A reply that could not be parsed into BaseResponse reports its
          // real HTTP status instead, for example 200 or 500.
          handleErrorResponse(context, it.response.statusCode, null)
          errorCallback()
        })
      }
  }

  // 删除用户
  fun postWriteOff(context: Activity, userId: String, successCallback: () -> Unit) {
    // Takes no error callback. On failure the caller gets only the dialog, and successCallback is
    // never invoked.
    Fuel.post(PATH_WRITE_OFF, listOf("userid" to userId))
      .responseObject<BaseResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback() else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  // 注册
  fun postRegister(context: Activity, phone: String, pwd: String, authCode: String, nickname: String, errorCallback: () -> Unit, successCallback: () -> Unit) {
    // The password is sent under the key "password", as in postResetPwd. The phone login in
    // postLogin uses "pwd".
    Fuel.post(PATH_REGISTER, listOf("phone" to phone, "password" to pwd, "authcode" to authCode, "nickname" to nickname, "platform" to PLATFORM))
      .responseObject<BaseResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) {
            successCallback()
          } else {
            handleErrorResponse(context, it.code, it.message)
            errorCallback()
          }
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
          errorCallback()
        })
      }
  }

  // 重置密码
  fun postResetPwd(context: Activity, phone: String, pwd: String, authCode: String, errorCallback: () -> Unit, successCallback: () -> Unit) {
    Fuel.post(PATH_RESET_PWD, listOf("phone" to phone, "password" to pwd, "authcode" to authCode))
      .responseObject<BaseResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) {
            successCallback()
          } else {
            handleErrorResponse(context, it.code, it.message)
            errorCallback()
          }
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
          errorCallback()
        })
      }
  }

  // 绑定手机号
  fun postBindPhone(context: Activity, phone: String, authCode: String, errorCallback: () -> Unit, successCallback: () -> Unit) {
    // The user ID comes from the Pair stored by Persistence (first = user, second = box). This
    // call therefore needs a login to have saved a user beforehand.
    Fuel.post(PATH_BIND_PHONE, listOf("userid" to Persistence.getUserAndBox(context).first, "phone" to phone, "authcode" to authCode))
      .responseObject<BaseResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) {
            successCallback()
          } else {
            handleErrorResponse(context, it.code, it.message)
            errorCallback()
          }
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
          errorCallback()
        })
      }
  }

  // 手机登录
  fun postLogin(context: Activity, userId: String?, phone: String?, pwd: String, errorCallback: () -> Unit, successCallback: (LoginResponse) -> Unit) {
    // userId and phone are both nullable, so a caller can identify the account by either one. Both
    // keys are always added to the parameter list.
    Fuel.post(PATH_LOGIN, listOf("userid" to userId, "phone" to phone, "pwd" to pwd))
      .responseObject<LoginResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) {
            // The stored data is saved before successCallback runs, so code in the callback that
            // reads Persistence already sees the new user. Only the first box is kept: boxes [A,
            // B] stores A, and an empty list stores an empty box ID.
            saveUserInfoAndClinicBrief(context, it.userid, it.nickname, it.portrait, it.boxes.firstOrNull(), it.clinicProject)
            successCallback(it)
          } else {
            handleErrorResponse(context, it.code, it.message)
            errorCallback()
          }
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
          errorCallback()
        })
      }
  }

  // 蓝牙盒子登录
  fun postLoginByBox(context: Activity, boxSecret: String, errorCallback: () -> Unit, successCallback: (BoxLoginResponse) -> Unit) {
    // Logs in with only the box secret and needs no user ID. On success the same saving step as
    // the phone login stores the returned user and box.
    Fuel.post(PATH_LOGIN_BY_BOX, listOf("boxsecret" to boxSecret, "platform" to PLATFORM))
      .responseObject<BoxLoginResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) {
            saveUserInfoAndClinicBrief(context, it.userid, it.nickname, it.portrait, it.boxes.firstOrNull(), it.clinicProject)
            successCallback(it)
          } else {
            handleErrorResponse(context, it.code, it.message)
            errorCallback()
          }
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
          errorCallback()
        })
      }
  }

  // 微信登录
  fun postLoginWechat(context: Activity, authCode: String, errorCallback: () -> Unit, successCallback: (LoginResponse) -> Unit) {
    Fuel.post(PATH_LOGIN_WITH_WECHAT, listOf("authcode" to authCode, "platform" to PLATFORM))
      .responseObject<LoginResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) {
            // Same save-then-callback order as postLogin, with the WeChat authorization code as
            // the only credential.
            saveUserInfoAndClinicBrief(context, it.userid, it.nickname, it.portrait, it.boxes.firstOrNull(), it.clinicProject)
            successCallback(it)
          } else {
            handleErrorResponse(context, it.code, it.message)
            errorCallback()
          }
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
          errorCallback()
        })
      }
  }

  // QQ登录
  fun postLoginQQ(context: Activity, openId: String, accessToken: String, errorCallback: () -> Unit, successCallback: (LoginResponse) -> Unit) {
    Fuel.post(PATH_LOGIN_WITH_QQ, listOf("openid" to openId, "accesstoken" to accessToken, "platform" to PLATFORM))
      .responseObject<LoginResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) {
            // Same save-then-callback order as postLogin, using the QQ openid and access token.
            saveUserInfoAndClinicBrief(context, it.userid, it.nickname, it.portrait, it.boxes.firstOrNull(), it.clinicProject)
            successCallback(it)
          } else {
            handleErrorResponse(context, it.code, it.message)
            errorCallback()
          }
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
          errorCallback()
        })
      }
  }

  /**
   * Shared by the four login methods and visible to the rest of the module. It overwrites the
   * stored user, box and clinic project in one pass, so all three describe the same login
   * afterwards.
   */
  internal fun saveUserInfoAndClinicBrief(context: Activity, userId: String, nickname: String, portrait: String?, boxId: String?, clinicBrief: ClinicProjectBrief?) {
    // A null portrait or box ID is stored as an empty string. That empty box ID is what the
    // isBlank and isNotEmpty checks in the box calls later treat as no box.
    Persistence.saveUserInfo(context, userId, nickname, portrait ?: "", boxId ?: "")
    if (clinicBrief != null) {
      // The clinic project is saved as two fields, its ID and its group, taken from the login
      // reply.
      Persistence.saveClinicProject(context, clinicBrief.clinicProjectId, clinicBrief.clinicProjectGroup)
    } else {
      // Clears a clinic project left by an earlier login when this login reply has none, so it
      // cannot carry over to the new user.
      Persistence.removeClinicProject(context)
    }
  }

  fun fetchUserInfo(context: Activity, successCallback: (UserInfoResponse) -> Unit) {
    // Reports errors only through the dialog; there is no error callback, so a caller waiting on
    // successCallback gets nothing on failure.
    Fuel.get(PATH_USER_INFO, listOf("userid" to Persistence.getUserAndBox(context).first))
      .responseObject<UserInfoResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback(it) else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  fun fetchBindBox(context: Activity, successCallback: (BindBoxResponse) -> Unit) {
    Fuel.get(PATH_BOX, listOf("userid" to Persistence.getUserAndBox(context).first))
      .responseObject<BindBoxResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback(it) else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  /**
   * Both identifiers default to null, so callers pass whichever one they have by name, for example
   * boxSecret only. Each key is still added to the list, with a null value when not given.
   */
  fun postBindBox(context: Activity, boxSecret: String? = null, boxId: String? = null, successCallback: () -> Unit) {
    Fuel.post(PATH_BIND_BOX, listOf("userid" to Persistence.getUserAndBox(context).first, "boxsecret" to boxSecret, "boxid" to boxId))
      .responseObject<BaseResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback() else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  fun postUnbindBox(context: Activity, successCallback: () -> Unit) {
    // The let block returns the Fuel request, so the response handler attaches to it after the
    // stored user and box IDs are destructured from the Pair.
    Persistence.getUserAndBox(context).let { (userId, boxId) -> Fuel.post(PATH_UNBIND_BOX, listOf("userid" to userId, "boxid" to boxId)) }
      .responseObject<BaseResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback() else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  fun fetchBoxMessages(context: Activity, successCallback: (List<BoxMessage>) -> Unit) {
    Persistence.getUserAndBox(context).let { (userId, boxId) ->
      if (boxId.isBlank()) return@let
      Fuel.get(PATH_BOX_MESSAGE, listOf("userid" to userId, "boxid" to boxId))
        .responseObject<DataResponse<List<BoxMessage>>> { _, _, result ->
          result.fold({
            // A null data field becomes an empty list, so success with no messages and success
            // with a missing list look the same to the caller.
            if (it.code == 0) successCallback(it.data ?: emptyList()) else handleErrorResponse(context, it.code, it.message)
          }, {
            handleErrorResponse(context, it.response.statusCode, null)
          })
        }
    }
  }

  fun postSendBoxMessage(context: Activity, boxMessage: String, successCallback: () -> Unit) {
    Persistence.getUserAndBox(context).let { (userId, boxId) ->
      if (boxId.isBlank()) return@let
      Fuel.post(PATH_BOX_MESSAGE, listOf("userid" to userId, "boxid" to boxId, "message" to boxMessage))
        .responseObject<BaseResponse> { _, _, result ->
          result.fold({
            if (it.code == 0) successCallback() else handleErrorResponse(context, it.code, it.message)
          }, {
            handleErrorResponse(context, it.response.statusCode, null)
          })
        }
    }
  }

  /**
   * Null reminder and record lists are replaced with empty lists, so the callback never receives
   * null. `remindersVersion` is passed on as received.
   */
  fun fetchToday(context: Activity, errorCallback: () -> Unit, successCallback: (List<ReminderAndRecordResponse>, List<Record>, remindersVersion: Int?) -> Unit) {
    // Unlike the box message calls, the box ID is sent even when empty, so this works for users
    // without a box.
    Persistence.getUserAndBox(context).let { (userId, boxId) -> Fuel.get(PATH_TODAY, listOf("userid" to userId, "boxid" to boxId)) }
      .responseObject<TodayResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) {
            successCallback(it.reminders ?: emptyList(), it.otherRecords ?: emptyList(), it.remindersVersion)
          } else {
            handleErrorResponse(context, it.code, it.message)
            errorCallback()
          }
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
          errorCallback()
        })
      }
  }

  fun postAddReminder(context: Activity, reminderRequest: ReminderRequest, errorCallback: () -> Unit, successCallback: () -> Unit) {
    // The reminder is sent as a JSON string inside a form field named "reminder", not as a JSON
    // request body. The server must parse that field separately.
    Persistence.getUserAndBox(context).let { (userId, boxId) -> Fuel.post(PATH_ADD_REMINDER, listOf("userid" to userId, "boxid" to boxId, "reminder" to Gson().toJson(reminderRequest))) }
      .responseObject<BaseResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) {
            successCallback()
          } else {
            handleErrorResponse(context, it.code, it.message)
            errorCallback()
          }
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
          errorCallback()
        })
      }
  }

  fun postUpdateReminder(context: Activity, reminderId: Int, reminderRequest: ReminderRequest, errorCallback: () -> Unit, successCallback: () -> Unit) {
    // The reminder's ID is sent under the key "ordinal". postRemoveReminder uses the same key, and
    // postAddRecord uses "reminderid".
    Persistence.getUserAndBox(context).let { (userId, boxId) -> Fuel.post(PATH_UPDATE_REMINDER, listOf("userid" to userId, "boxid" to boxId, "ordinal" to reminderId, "reminder" to Gson().toJson(reminderRequest))) }
      .responseObject<BaseResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) {
            successCallback()
          } else {
            handleErrorResponse(context, it.code, it.message)
            errorCallback()
          }
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
          errorCallback()
        })
      }
  }

  fun postRemoveReminder(context: Activity, reminderId: Int, successCallback: () -> Unit) {
    Persistence.getUserAndBox(context).let { (userId, boxId) -> Fuel.post(PATH_REMOVE_REMINDER, listOf("userid" to userId, "boxid" to boxId, "ordinal" to reminderId)) }
      .responseObject<BaseResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback() else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  fun postReminderSyncToBox(context: Activity, successCallback: () -> Unit) {
    Persistence.getUserAndBox(context).let { (userId, boxId) ->
      if (!boxId.isNotEmpty()) return@let
      Fuel.post(PATH_REMINDER_SYNC_TO_BOX, listOf("userid" to userId, "boxid" to boxId))
        .responseObject<BaseResponse> { _, _, result ->
          result.fold({
            if (it.code == 0) successCallback() else handleErrorResponse(context, it.code, it.message)
          }, {
            handleErrorResponse(context, it.response.statusCode, null)
          })
        }
    }
  }

  fun postAddRecord(context: Activity, reminderId: Int, successCallback: () -> Unit) {
    // Only success is reported back; on failure the caller sees the dialog and no callback.
    Persistence.getUserAndBox(context).let { (userId, boxId) -> Fuel.post(PATH_ADD_RECORD, listOf("userid" to userId, "boxid" to boxId, "reminderid" to reminderId)) }
      .responseObject<BaseResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback() else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  fun postDeleteRecord(context: Activity, ordinal: Int, successCallback: () -> Unit) {
    // ordinal identifies the record to delete and goes through as given.
    Persistence.getUserAndBox(context).let { (userId, boxId) -> Fuel.post(PATH_DELETE_RECORD, listOf("userid" to userId, "boxid" to boxId, "ordinal" to ordinal)) }
      .responseObject<BaseResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback() else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  /**
   * The reply is a two-level map keyed by strings at both levels; a null data field becomes an
   * empty map before the callback.
   */
  fun fetchRecordsMonthly(context: Activity, errorCallback: () -> Unit, successCallback: (map: Map<String, Map<String, List<Record>>>) -> Unit) {
    Persistence.getUserAndBox(context).let { (userId, boxId) -> Fuel.get(PATH_FETCH_RECORD_MONTHLY, listOf("userid" to userId, "boxid" to boxId)) }
      .responseObject<DataResponse<Map<String, Map<String, List<Record>>>>> { _, _, result ->
        result.fold({
          if (it.code == 0) {
            successCallback(it.data ?: emptyMap())
          } else {
            handleErrorResponse(context, it.code, it.message)
            errorCallback()
          }
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
          errorCallback()
        })
      }
  }

  /**
   * Same null-to-empty rule as fetchRecordsMonthly, with one RecordStats per key.
   */
  fun fetchRecordStatsAll(context: Activity, errorCallback: () -> Unit, successCallback: (map: Map<String, RecordStats>) -> Unit) {
    Persistence.getUserAndBox(context).let { (userId, boxId) -> Fuel.get(PATH_FETCH_RECORD_STATS_ALL, listOf("userid" to userId, "boxid" to boxId)) }
      .responseObject<DataResponse<Map<String, RecordStats>>> { _, _, result ->
        result.fold({
          if (it.code == 0) {
            successCallback(it.data ?: emptyMap())
          } else {
            handleErrorResponse(context, it.code, it.message)
            errorCallback()
          }
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
          errorCallback()
        })
      }
  }

  fun fetchRecordStatsYearAndMonth(context: Activity, year: Int, month: Int, successCallback: (pair: Pair<RecordStats, RecordStats>) -> Unit) {
    // year and month are sent exactly as passed, with no range check or conversion here.
    Persistence.getUserAndBox(context).let { (userId, boxId) -> Fuel.get(PATH_FETCH_RECORD_STATS_YEAR_AND_MONTH, listOf("userid" to userId, "boxid" to boxId, "year" to year, "month" to month)) }
      .responseObject<RecordStatsYearAndMonthResponse> { _, _, result ->
        result.fold({
          // The first element of the pair is the month statistics and the second is the year
          // statistics.
          if (it.code == 0) successCallback(it.month to it.year) else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  /**
   * A null data field becomes an empty list. Failures show a dialog only.
   */
  fun fetchMissingRecords(context: Activity, successCallback: (List<MissingRecord>) -> Unit) {
    Persistence.getUserAndBox(context).let { (userId, boxId) -> Fuel.get(PATH_MISSING_RECORDS, listOf("userid" to userId, "boxid" to boxId)) }
      .responseObject<DataResponse<List<MissingRecord>>> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback(it.data ?: emptyList()) else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  fun fetchBasicProfile(context: Activity, successCallback: (BasicProfileResponse) -> Unit) {
    Fuel.get(PATH_BASIC_PROFILE, listOf("userid" to Persistence.getUserAndBox(context).first))
      .responseObject<BasicProfileResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback(it) else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  fun postUpdateBasicProfile(context: Activity, basicProfileRequest: BasicProfileRequest, successCallback: () -> Unit) {
    // The whole request object becomes the JSON body. No user ID is added here, so it must already
    // be part of basicProfileRequest.
    Fuel.post(PATH_BASIC_PROFILE).jsonBody(Gson().toJson(basicProfileRequest))
      .responseObject<BaseResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback() else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  fun fetchDayHealth(context: Activity, date: Date, successCallback: (DayHealthResponse) -> Unit) {
    // The date is turned into text by dateToStr before sending, so the server receives whatever
    // format that helper produces.
    Fuel.get(PATH_HEALTH_DAY, listOf("userid" to Persistence.getUserAndBox(context).first, "date" to dateToStr(date)))
      .responseObject<DayHealthResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback(it) else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  fun postUpdateHealth(context: Activity, request: DayHealthRequest, successCallback: () -> Unit) {
    // Like postUpdateBasicProfile, it sends only the serialized request, with nothing taken from
    // Persistence.
    Fuel.post(PATH_HEALTH_DAY).jsonBody(Gson().toJson(request))
      .responseObject<BaseResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback() else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  fun fetchAllDiary(context: Activity, successCallback: (Map<String, Diary>) -> Unit) {
    Fuel.get(PATH_DIARY, listOf("userid" to Persistence.getUserAndBox(context).first))
      .responseObject<DataResponse<Map<String, Diary>>> { _, _, result ->
        result.fold({
          // Diaries arrive keyed by string; a null data field becomes an empty map.
          if (it.code == 0) successCallback(it.data ?: emptyMap()) else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  fun postAddOrUpdateDiary(context: Activity, diary: DiaryRequest, errorCallback: () -> Unit, successCallback: () -> Unit) {
    // diary.pictures is read at indexes 0, 1 and 2, so it must hold at least three entries. A
    // shorter collection throws before any request is sent. All three photo fields are always
    // sent.
    Fuel.post(PATH_DIARY, listOf(
      "userid" to Persistence.getUserAndBox(context).first,
      "date" to diary.date,
      "content" to diary.content,
      "photourl1" to diary.pictures[0],
      "photourl2" to diary.pictures[1],
      "photourl3" to diary.pictures[2]
    ))
      .responseObject<BaseResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) {
            successCallback()
          } else {
            handleErrorResponse(context, it.code, it.message)
            errorCallback()
          }
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
          errorCallback()
        })
      }
  }

  fun fetchWeather(successCallback: (WeatherResponse) -> Unit) {
    // Needs no Activity or user ID. The reply's code is not checked, so any reply that parses goes
    // to successCallback. Failures are dropped with no dialog or callback.
    Fuel.get(PATH_WEATHER)
      .responseObject<WeatherResponse> { _, _, result ->
        result.fold({ successCallback(it) }, { })
      }
  }

  fun fetchBannerArticles(context: Activity, successCallback: (List<Article>) -> Unit) {
    // Banner and recommended articles take no parameters; both replace a null list with an empty
    // one.
    Fuel.get(PATH_BANNER_ARTICLE)
      .responseObject<DataResponse<List<Article>>> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback(it.data ?: emptyList()) else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  fun fetchRecommendArticles(context: Activity, successCallback: (List<Article>) -> Unit) {
    Fuel.get(PATH_RECOMMEND_ARTICLE)
      .responseObject<DataResponse<List<Article>>> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback(it.data ?: emptyList()) else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  fun fetchTagArticles(context: Activity, tagCode: Int, successCallback: (List<Article>) -> Unit) {
    // The tag code becomes the last path segment rather than a query parameter. For example,
    // tagCode 3 requests "/medreminder/article/tag/3".
    Fuel.get("$PATH_TAG_ARTICLE/$tagCode")
      .responseObject<DataResponse<List<Article>>> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback(it.data ?: emptyList()) else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  /**
   * errorCallback defaults to handleErrorResponse, whose signature it matches, so by default this
   * behaves like the other calls. A caller can pass its own handler to react to a failed barcode
   * lookup instead of seeing the dialog. Server codes and HTTP status codes both reach that
   * handler.
   */
  fun fetchMedicineInstruction(context: Activity, barcode: String, successCallback: (MedicineInstructionResponse) -> Unit, errorCallback: (activity: Activity, code: Int, message: String?) -> Unit = Repo::handleErrorResponse) {
    Fuel.get(PATH_MEDICINE_INSTRUCTION, listOf("userid" to Persistence.getUserAndBox(context).first, "barcode" to barcode))
      .responseObject<MedicineInstructionResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback(it) else errorCallback(context, it.code, it.message)
        }, {
          errorCallback(context, it.response.statusCode, null)
        })
      }
  }

  fun postBleBoxAddRecords(context: Activity, records: List<Long>, successCallback: () -> Unit) {
    // The list is sent as its Kotlin string form. For example, listOf(5L, 9L) becomes "[5, 9]", so
    // the server must parse that bracketed, comma-separated text.
    Persistence.getUserAndBox(context).let { (userId, boxId) -> Fuel.post(PATH_BOX_RECORDS, listOf("userid" to userId, "boxid" to boxId, "records" to records.toString())) }
      .responseObject<BaseResponse> { _, _, result ->
        result.fold({
          if (it.code == 0) successCallback() else handleErrorResponse(context, it.code, it.message)
        }, {
          handleErrorResponse(context, it.response.statusCode, null)
        })
      }
  }

  /**
   * Ties each photo kind to its upload path; uploadPhotoAsync reads uploadPath to choose the
   * endpoint.
   */
  enum class PhotoType(val uploadPath: String) {
    DIARY(PATH_UPLOAD_DIARY_PHOTO),
    MEDICINE(PATH_UPLOAD_MEDICINE_PHOTO),
    AVATAR(PATH_UPLOAD_AVATAR);
  }

  fun uploadPhotoAsync(userId: String, path: String, type: PhotoType, successCallback: (url: String) -> Unit) {
    // Reads the whole file only to log its size. A missing or unreadable path throws here, in the
    // caller's thread, before any upload starts.
    println("upload image: $path, image size: ${File(path).readBytes().size}")
    // Sends a multipart request with the user ID as a form parameter and the file in a part named
    // "photo".
    Fuel.upload(type.uploadPath, parameters = listOf("userid" to userId)).add(FileDataPart(File(path), name = "photo"))
      .responseObject<UploadPhotoResponse> { _, _, result ->
        result.fold({
          // No code is checked; the URL from any reply that parses is passed on.
          successCallback(it.url)
        }, {
          // Failures are only printed. successCallback is not called and no dialog is shown, so
          // the caller gets no signal.
          println("upload $type photo failed: ${it.message}")
        })
      }
  }

  /**
   * Uses the MEDICINE upload path directly, but parses a reply that also carries name suggestions.
   */
  fun uploadMedicinePhotoAsync(userId: String, path: String, successCallback: (url: String, name: String?) -> Unit) {
    println("upload image: $path, image size: ${File(path).readBytes().size}")
    Fuel.upload(PATH_UPLOAD_MEDICINE_PHOTO, parameters = listOf("userid" to userId)).add(FileDataPart(File(path), name = "photo"))
      .responseObject<UploadMedicinePhotoResponse> { _, _, result ->
        result.fold({ successCallback(it.url, it.suggestions.firstOrNull()) }, { })
      }
  }

  // code -1 means the server could not be reached
  internal fun handleErrorResponse(context: Activity, code: Int, message: String?) {
    // A dialog is not shown on an Activity that is finishing, since its window may already be
    // going away. The error is then dropped.
    if (context.isFinishing) return
    // A server-supplied message always wins, even when a code is also known.
    if (message != null) {
      alertMessageDialog(context, message)
    } else {
      // Only -1, Fuel's status when no response arrived, gets the cannot-connect text. Any other
      // code, whether a server code or an HTTP status like 500, gets the generic feedback text
      // ending with that number.
      val errorMsg = if (code == -1) {
        "无法连接到服务器"
      } else {
        "访问出错，请到微信公众号“示例助手”反馈问题。错误代码：$code"
      }
      alertMessageDialog(context, errorMsg)
    }
  }
}
