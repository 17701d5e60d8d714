/*
 * Provides a feedback screen that reads a contact field and a feedback field and posts them
 * through HttpUtil.api.addFeedback. start() must run first, because it stores the user id in a
 * companion field that postFeedback reads. A blank feedback text is rejected locally with a dialog
 * and no request is sent. While the asynchronous Retrofit call runs, a progress dialog stays up.
 * Each callback path dismisses that dialog before showing its own message.
 */
package com.alrevo.medreminder

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.alrevo.medreminder.model.ResponseSimple
import com.alrevo.medreminder.util.HttpUtil
import com.alrevo.medreminder.util.alertMessageDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeedbackActivity : BaseActivity() {
    private val instance = this

    companion object {
        /**
         * This is static and lateinit, so opening this activity other than through start() makes
         * postFeedback throw when it reads the id.
         */
        private lateinit var userId: String
        fun start(context: Context, userId: String) {
            val intent = Intent(context, FeedbackActivity::class.java)
            FeedbackActivity.userId = userId
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        // 替换标题显示
        val toolbar = findViewById<Toolbar>(R.id.feedback_toolbar)
        setSupportActionBar(toolbar)
        // 隐藏程序自带的标题栏
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // 显示返回键
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The View parameter lets this serve as a click handler. The contact may be empty; only the
     * feedback text must contain non-whitespace characters.
     */
    fun handleSubmitFeedback(view: View) {
        val editContact = findViewById<EditText>(R.id.edit_contact)
        val contact = editContact.text.toString()

        val editFeedback = findViewById<EditText>(R.id.edit_feedback)
        val feedback = editFeedback.text.toString()

        if (feedback.isNotBlank()) {
            postFeedback(contact, feedback)
        } else {
            alertMessageDialog(this, "反馈内容为空")
        }
    }

    private fun postFeedback(contact: String, text: String) {
        val progressDialog = ProgressDialog.show(this, "", "请稍等")


        val api = HttpUtil.api
        // The stored user id fills both of the first two arguments.
        api.addFeedback(FeedbackActivity.userId, FeedbackActivity.userId, contact, text, "xiaojiling").enqueue(object : Callback<ResponseSimple> {
            override fun onResponse(call: Call<ResponseSimple>, response: Response<ResponseSimple>) {
                progressDialog.dismiss()

                val body = response.body()

                // Retrofit leaves body() null for a non-2xx status or an empty body, so the
                // message gets the HTTP code appended, e.g. a 500 reply ends with "500".
                if (body == null) {
                    val msg = MSG_ACCESS_ERROR_PREFIX + response.code()

                    // The activity is passed through instance because this inside the anonymous
                    // callback is the Callback object.
                    alertMessageDialog(instance, msg)

                    return
                }

                alertMessageDialog(instance, "谢谢您的反馈意见")
            }

            // This runs when no HTTP response arrives, such as a network or conversion error, so
            // there is no status code to show.
            override fun onFailure(call: Call<ResponseSimple>, t: Throwable) {
                progressDialog.dismiss()

                alertMessageDialog(instance, MSG_CONN_ERROR)
            }
        })
    }
}
