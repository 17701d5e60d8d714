/*
 * Shows the box message conversation in a RecyclerView and sends new messages through Repo.
 * onCreate asks Repo for the messages and passes updateMessageRecycler as the callback. That
 * callback installs a fresh MessageAdapter, scrolls to the last item and keeps it in view when the
 * list shrinks. A send posts the text and then, in its callback, fetches the whole list again into
 * the same callback, so each send replaces the adapter.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.alrevo.medreminder.model.BoxMessage
import com.alrevo.medreminder.model.Repo
import com.alrevo.medreminder.util.alertMessageDialog

class BoxMessageActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BoxMessageActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        val toolbar: Toolbar = findViewById(R.id.message_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The method reference makes updateMessageRecycler the one place where fetched messages
        // reach the list.
        Repo.fetchBoxMessages(this, ::updateMessageRecycler)
    }

    fun updateMessageRecycler(boxMessages: List<BoxMessage>) {
        findViewById<RecyclerView>(R.id.recycler_message).adapter =
            MessageAdapter(boxMessages)
        findViewById<RecyclerView>(R.id.recycler_message).scrollToPosition(boxMessages.size - 1)

        // Keep the last message visible when the layout shrinks (e.g. keyboard shown)
        findViewById<RecyclerView>(R.id.recycler_message).addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (bottom < oldBottom) {
                // post defers the scroll until after the current layout pass, when the smaller
                // height is in effect. For example, if bottom drops from 1800 to 1000, the list is
                // scrolled, but a return to 1800 scrolls nothing.
                findViewById<RecyclerView>(R.id.recycler_message).post {
                    findViewById<RecyclerView>(R.id.recycler_message).scrollToPosition(
                        boxMessages.size - 1
                    )
                }
            }
        }
    }

    fun onBtnSendMessageClicked(view: View) {
        val message = findViewById<EditText>(R.id.message_to_send).text.toString()
        // Empty or whitespace-only input only shows an alert. Otherwise the field is cleared
        // before the request starts, so the typed text is gone whatever the repo reports.
        if (!message.isBlank()) {
            findViewById<EditText>(R.id.message_to_send).setText("")
            Repo.postSendBoxMessage(this, message) {
                // The list is reloaded from Repo instead of being appended to locally, so rows and
                // read flags come from the fetched data.
                Repo.fetchBoxMessages(this, ::updateMessageRecycler)
            }
        } else {
            alertMessageDialog(this, "消息不可为空")
        }
    }

    /**
     * Declared inner so onBindViewHolder can call the activity's getFileStreamPath.
     */
    private inner class MessageAdapter(private val dataSource: List<BoxMessage>) :
        RecyclerView.Adapter<MessageAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var isReadLabel: TextView = itemView.findViewById(R.id.txt_is_read)
            var contentLabel: TextView = itemView.findViewById(R.id.txt_message_content)
            var portrait: ImageView = itemView.findViewById(R.id.portrait_im)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_message, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val boxMessage = dataSource[position]
            holder.isReadLabel.text = if (boxMessage.isRead) "已读" else "未读"
            holder.contentLabel.text = boxMessage.content
            // Every row uses the same portrait file from the app's private files directory. If it
            // does not exist, the ImageView keeps what the layout gave it.
            val localFile = getFileStreamPath(PORTRAIT_PATH)
            if (localFile.exists()) {
                holder.portrait.setImageURI(Uri.fromFile(localFile))
            }
        }

        override fun getItemCount() = dataSource.size
    }
}
