/*
 * Shows the user's settings: the current portrait fetched through Repo and loaded with Glide, plus
 * rows for account, about and logout. Tapping the portrait row asks for confirmation, then lets
 * the user pick and crop a square image. That image is shown at once and uploaded as the avatar.
 * The ImagePicker field only works because onActivityResult and onRequestPermissionsResult forward
 * their results to it. Logout closes this screen and posts a LogOutEvent on the default EventBus
 * for whatever screens subscribe.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.alrevo.medreminder.model.Persistence
import com.alrevo.medreminder.model.Repo
import com.linchaolong.android.imagepicker.ImagePicker
import com.linchaolong.android.imagepicker.cropper.CropImage
import com.linchaolong.android.imagepicker.cropper.CropImageView
import org.greenrobot.eventbus.EventBus

class SettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        setSupportActionBar(findViewById(R.id.setting_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initViews()
    }

    private fun initViews() {
        // userId comes from local storage and is the id the avatar upload uses later.
        val (userId, userName) = Persistence.getUserInfo(this)
        Repo.fetchUserInfo(this) {
            val portrait = it.portrait
            // A null or blank portrait leaves the image view's layout default in place.
            if (!portrait.isNullOrBlank()) {
                Glide.with(this).load(portrait).into(findViewById<ImageView>(R.id.img_portrait))
            }
        }
        val imagePickerCallback = object : ImagePicker.Callback() {
            // Left empty because only the cropped image is used.
            override fun onPickImage(imageUri: Uri) {
            }

            override fun onCropImage(imageUri: Uri) {
                // Throws if the cropped Uri has no path. The path is re-parsed into a Uri to
                // display the local file.
                val uriPath = imageUri.path!!
                findViewById<ImageView>(R.id.img_portrait).setImageURI(Uri.parse(uriPath))
                // The preview is set before the upload and is not reverted, since the completion
                // callback is empty.
                Repo.uploadPhotoAsync(
                    userId, uriPath, Repo.PhotoType.AVATAR,
                ) { }
            }

            override fun cropConfig(builder: CropImage.ActivityBuilder) {
                // Produces a single-touch, square (1:1) crop without guidelines, requested at 400
                // by 400 pixels.
                builder
                    .setMultiTouchEnabled(false)
                    .setGuidelines(CropImageView.Guidelines.OFF)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setRequestedSize(400, 400)
                    .setAspectRatio(1, 1)
            }
        }
        fun setOnClickListeners() {
            findViewById<LinearLayout>(R.id.row_portrait).setOnClickListener {
                AlertDialog.Builder(this)
                    .setMessage("确定要更换头像吗？")
                    .setPositiveButton("确定") {_,_ ->
                        imagePicker.startChooser(this, imagePickerCallback)
                    }.setNegativeButton("取消", null)
                    .show()
            }
            findViewById<LinearLayout>(R.id.row_account).setOnClickListener {
                AccountActivity.start(this)
            }
            findViewById<LinearLayout>(R.id.row_about).setOnClickListener {
                AboutActivity.start(this)
            }
            // Finishes before posting, so this screen is already closing when subscribers react to
            // the logout.
            findViewById<Button>(R.id.btn_logout).setOnClickListener {
                finish()
                EventBus.getDefault().post(LogOutEvent())
            }
        }

        setOnClickListeners()
    }

    /**
     * Created with the activity, so it already exists when the dialog button and the forwarded
     * results use it.
     */
    private val imagePicker = ImagePicker()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker depends on this forwarding to receive the chosen and cropped images.
        imagePicker.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards permission results so the picker can continue after it asks for access.
        imagePicker.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingActivity::class.java))
        }
    }
}
