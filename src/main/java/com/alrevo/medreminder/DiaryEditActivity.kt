/*
 * Edits one day's diary entry, made of text and up to three photo slots, and posts it through
 * Repo. start stores the date and diary in companion fields, and the diaryRequest field is built
 * from them when the activity is constructed, so start must run first. Picking a photo opens a
 * camera-or-gallery dialog, then a square crop, then an immediate local preview and an
 * asynchronous upload. The upload's answer replaces that slot's entry in diaryRequest.pictures.
 * Activity results and permission answers are forwarded to the image picker so its flows can
 * finish.
 */
package com.alrevo.medreminder

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.bumptech.glide.Glide
import com.alrevo.medreminder.model.Diary
import com.alrevo.medreminder.model.DiaryRequest
import com.alrevo.medreminder.model.Persistence
import com.alrevo.medreminder.model.Repo
import com.alrevo.medreminder.util.alertMessageDialog
import com.linchaolong.android.imagepicker.ImagePicker
import com.linchaolong.android.imagepicker.cropper.CropImage
import com.linchaolong.android.imagepicker.cropper.CropImageView
import kotlinx.android.synthetic.main.activity_diary_edit.*

import java.util.Date

class DiaryEditActivity : BaseActivity() {

    /**
     * These fields are shared by every instance. startActivity only queues the launch, so the
     * assignments after it still land before the new activity's field initializers read them.
     */
    companion object {
        private lateinit var diary: Diary
        private lateinit var date: Date

        fun start(context: Context, selectedDate: Date, oneDiary: Diary?) {
            context.startActivity(Intent(context, DiaryEditActivity::class.java))
            date = selectedDate
            // A null diary becomes an entry with empty text and no pictures.
            diary = oneDiary ?: Diary("", listOf())
        }
    }

    private val instance = this
    private val imagePicker = ImagePicker()
    /**
     * Built once, at construction. A later start call does not change an instance that already
     * exists.
     */
    private val diaryRequest: DiaryRequest = diary.toDiaryRequest(date)
    /** The local file of each slot whose upload has not answered yet. */
    private val uploading = arrayOfNulls<String>(3)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diary_edit)

        // Toolbar
        setSupportActionBar(diary_edit_toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Init views
        initViews()
    }

    private fun initViews() {
        // Init images
        refreshOneImage(0)
        refreshOneImage(1)
        refreshOneImage(2)

        edit_diary.setText(diaryRequest.content)

        img_diary_1.setOnClickListener {
            // The cropped file's path goes to the slot tied to the tapped view.
            pickImage({ setAndUploadImage(0, it) })
        }
        img_diary_2.setOnClickListener {
            pickImage({ setAndUploadImage(1, it) })
        }
        img_diary_3.setOnClickListener {
            pickImage({ setAndUploadImage(2, it) })
        }

        btn_del_diary_photo_1.setOnClickListener { delImage(0) }
        btn_del_diary_photo_2.setOnClickListener { delImage(1) }
        btn_del_diary_photo_3.setOnClickListener { delImage(2) }

        btn_diary_done.setOnClickListener {
            val content = edit_diary.text.toString()
            // A photo still uploading holds the entry back. Blank text is rejected; photos alone
            // do not make a diary entry.
            if (uploading.any { it != null }) {
                alertMessageDialog(this, "图片上传中，请稍候")
            } else if (content.isNotBlank()) {
                diaryRequest.content = content
                val dialog = ProgressDialog.show(this, "", "请稍等")
                // The first callback only closes the progress dialog and keeps the screen open.
                // The second also finishes the activity.
                Repo.postAddOrUpdateDiary(this, diaryRequest, { dialog.dismiss() },
                        {
                            dialog.dismiss()
                            finish()
                        })
            } else {
                alertMessageDialog(this, "请输入日记文字")
            }
        }
    }

    private fun refreshOneImage(ordinal: Int) {
        // Ordinals outside 0..2 return without touching any view.
        val (imgView, delBtn) = when (ordinal) {
            0 -> Pair(img_diary_1, btn_del_diary_photo_1)
            1 -> Pair(img_diary_2, btn_del_diary_photo_2)
            2 -> Pair(img_diary_3, btn_del_diary_photo_3)
            else -> return
        }
        val imgUrl = diaryRequest.pictures[ordinal]
        // A null or blank URL shows the placeholder. The delete button is hidden with INVISIBLE,
        // so it keeps its layout space.
        if (imgUrl.isNullOrBlank()) {
            imgView.setImageResource(R.drawable.placeholder_diary_photo)
            delBtn.visibility = View.INVISIBLE
        } else {
            Glide.with(this).load(imgUrl).into(imgView)
            delBtn.visibility = View.VISIBLE
        }
    }

    fun setAndUploadImage(ordinal: Int, imagePath: String) {
        // The preview shows the local file at once, while pictures keeps its old value until the
        // upload answers.
        setImage(ordinal, imagePath)
        uploading[ordinal] = imagePath
        val user = Persistence.getUserAndBox(instance).first
        // An upload answers only for the photo its slot still shows, not one deleted or replaced.
        Repo.uploadPhotoAsync(user, imagePath, Repo.PhotoType.DIARY, {
            // For example, pick file A in slot 1 and then file B before A answers. uploading[1] is
            // now B, so A's answer is dropped and only B's value is stored.
            if (uploading[ordinal] == imagePath) {
                diaryRequest.pictures[ordinal] = it
                uploading[ordinal] = null
            }
        })
    }

    private fun setImage(ordinal: Int, imagePath: String) {
        val (imgView, delBtn) = when (ordinal) {
            0 -> Pair(img_diary_1, btn_del_diary_photo_1)
            1 -> Pair(img_diary_2, btn_del_diary_photo_2)
            2 -> Pair(img_diary_3, btn_del_diary_photo_3)
            else -> return
        }
        Glide.with(this).load(imagePath).into(imgView)
        delBtn.visibility = View.VISIBLE
    }

    private fun delImage(ordinal: Int) {
        // Clearing uploading makes a late answer for this slot get discarded, and the done button
        // stops waiting for it.
        diaryRequest.pictures[ordinal] = null
        uploading[ordinal] = null
        refreshOneImage(ordinal)
    }

    private fun pickImage(successCallback: (String) -> Unit) {
        AlertDialog.Builder(this)
                .setItems(arrayOf("拍照", "从相册中选取图片")) { _, which ->
                    val callback = object : ImagePicker.Callback() {
                        override fun onPickImage(imageUri: Uri) {}
                        override fun cropConfig(builder: CropImage.ActivityBuilder) {
                            // The crop is single-touch, without guidelines, rectangular, with a
                            // 1:1 aspect and a requested size of 600 by 600.
                            builder.setMultiTouchEnabled(false).setGuidelines(CropImageView.Guidelines.OFF)
                                    .setCropShape(CropImageView.CropShape.RECTANGLE).setRequestedSize(600, 600)
                                    .setAspectRatio(1, 1)
                        }

                        override fun onCropImage(imageUri: Uri) {
                            // The !! throws if the cropped Uri has no path.
                            successCallback(imageUri.path!!)
                        }
                    }

                    if (which == 0) {
                        imagePicker.startCamera(this, callback)
                    } else {
                        imagePicker.startGallery(this, callback)
                    }
                }
                .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so the picker can carry its camera, gallery and crop steps through to the
        // callback.
        imagePicker.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so the picker can act on the answer to the permissions it requested.
        imagePicker.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
