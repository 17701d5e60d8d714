/*
 * Builds the user-centre screen: the portrait, the nickname, a settings button and a grid of
 * feature entries that each open another screen. onResume calls initViews each time, which rereads
 * the stored user and box data, loads the portrait from the server and from a local file, and
 * rebuilds the grid. Tapping the portrait starts an image picker flow that crops, copies, uploads
 * and awards points. The chooser only completes because onActivityResult and
 * onRequestPermissionsResult pass their results on to the same imagePicker instance held in a
 * field.
 */
package com.alrevo.medreminder.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.alrevo.medreminder.BonusPointActivity
import com.alrevo.medreminder.BoxMessageActivity
import com.alrevo.medreminder.DeviceActivity
import com.alrevo.medreminder.ECGActivity
import com.alrevo.medreminder.MainActivity
import com.alrevo.medreminder.MyApplication
import com.alrevo.medreminder.PORTRAIT_PATH
import com.alrevo.medreminder.R
import com.alrevo.medreminder.RecommendActivity
import com.alrevo.medreminder.SettingActivity
import com.alrevo.medreminder.FeedbackActivity
import com.alrevo.medreminder.UserCouponActivity
import com.alrevo.medreminder.UserOrderActivity
import com.alrevo.medreminder.UserProfileActivity
import com.alrevo.medreminder.model.BonusPointRepo
import com.alrevo.medreminder.model.Persistence
import com.alrevo.medreminder.model.Repo
import com.linchaolong.android.imagepicker.ImagePicker
import com.linchaolong.android.imagepicker.cropper.CropImage
import com.linchaolong.android.imagepicker.cropper.CropImageView
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import kotlinx.android.synthetic.main.fragment_user.*
import kotlinx.android.synthetic.main.item_user_center.view.*
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class UserFragment : BaseFragment() {
    /**
     * Kept as a field so the picker that starts the chooser is the same one that later gets the
     * forwarded activity and permission results.
     */
    private val imagePicker = ImagePicker()
    /**
     * Refreshed in initViews; a blank value hides the send-message-to-box entry.
     */
    private var boxId = ""

    /**
     * One grid entry. isVisible is fixed when the list is built, and the adapter runs onClick when
     * the entry's container is tapped.
     */
    data class UserFunc(
        val text: String,
        val iconResource: Int,
        val isVisible: Boolean,
        val onClick: () -> Unit
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_user, container, false)
    }

    override fun onResume() {
        super.onResume()
        initViews()
    }

    private fun initViews() {
        // The second element of the stored user/box pair is the box id.
        boxId = Persistence.getUserAndBox(requireActivity()).second
        val (userId, nickname) = Persistence.getUserInfo(requireActivity())
        // The server portrait (via Glide) and the local cached file both write into img_portrait,
        // so whichever of them sets it last is what shows.
        Repo.fetchUserInfo(requireActivity()) {
            if (!it.portrait.isNullOrBlank()) {
                val downloadLink = it.portrait
                Glide.with(this).load(downloadLink).into(img_portrait)
            }
        }
        txt_nickname.text = nickname

        // This file is the copy written by copyToFilesDir, so a newly chosen portrait can show
        // before any server fetch.
        val file = requireActivity().getFileStreamPath(PORTRAIT_PATH)
        if (file.exists()) {
            img_portrait.setImageURI(Uri.fromFile(file))
        }

        val imagePickerCallback = object : ImagePicker.Callback() {
            override fun onCropImage(imageUri: Uri) {
                // Throws if the crop result has no path.
                val path = imageUri.path!!
                // The local copy is written before the upload so the next initViews can show it
                // from PORTRAIT_PATH.
                copyToFilesDir(path)
                img_portrait.setImageURI(Uri.parse(path))
                Repo.uploadPhotoAsync(userId, path, Repo.PhotoType.AVATAR) {}
                // Points are posted as soon as the upload starts; the upload callback is empty, so
                // they do not wait for its result.
                BonusPointRepo.postAddPoint(requireActivity(), 101)
            }

            override fun cropConfig(builder: CropImage.ActivityBuilder) {
                // Produces a square crop, requested at 400 by 400, with multi-touch and guidelines
                // turned off.
                builder
                    .setMultiTouchEnabled(false)
                    .setGuidelines(CropImageView.Guidelines.OFF)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setRequestedSize(400, 400)
                    .setAspectRatio(1, 1)
            }

            // Picking alone does nothing; only the crop result in onCropImage is used.
            override fun onPickImage(imageUri: Uri) {}
        }

        // A confirm dialog is shown first, and the chooser opens only on the positive button.
        card_portrait.setOnClickListener {
            AlertDialog.Builder(requireActivity())
                .setMessage("确定要更换头像吗？")
                .setPositiveButton("确定") { _, _ ->
                    imagePicker.startChooser(this, imagePickerCallback)
                }
                .setNegativeButton("取消", null).show()
        }

        btn_setting.setOnClickListener {
            SettingActivity.start(requireActivity())
        }

        // Each entry's visibility is computed here from the values read above. For example, with a
        // blank boxId and the nickname "ab", the box-message and ECG entries are filtered out, so
        // 9 of the 11 entries reach the grid.
        val userFuncList = listOf(
            UserFunc("我的医生", R.drawable.ic_doctor, true) {
                (requireActivity() as MainActivity).startMyDoctorOrScanDoctorActivity()
            },
            UserFunc("完善资料", R.drawable.ic_userprofile, true) {
                UserProfileActivity.start(requireActivity())
            },
            UserFunc("我的设备", R.drawable.ic_medbox, true) {
                DeviceActivity.start(requireActivity())
            },
            UserFunc("健康问答", R.drawable.ic_health_qa, true) {
                startDoctorActivity()
            },
            UserFunc("我要反馈", R.drawable.ic_feedback, true) {
                FeedbackActivity.start(requireActivity(), Persistence.getUserId(requireActivity()))
            },
            UserFunc("向药盒发消息", R.drawable.ic_boxmessage, boxId.isNotBlank()) {
                BoxMessageActivity.start(requireActivity())
            },
            UserFunc("推荐有礼", R.drawable.ic_recommend, true) {
                RecommendActivity.start(requireActivity())
            },
            UserFunc("积分签到", R.drawable.ic_bonus_point, true) {
                BonusPointActivity.start(requireActivity())
            },
            UserFunc("我的订单", R.drawable.ic_order, true) {
                UserOrderActivity.start(requireActivity())
            },
            UserFunc("优惠券", R.drawable.ic_coupon, true) {
                UserCouponActivity.start(requireActivity())
            },
            // Shown only when the nickname is a two-digit number
            UserFunc("心电测量", R.drawable.ic_ecg, nickname.length == 2 && nickname.toIntOrNull() != null) {
                ECGActivity.start(requireActivity())
            }
        )
        // A new adapter is set on every resume, so changes in box or nickname show up on return to
        // this screen.
        grid_user_center.adapter = UserFuncGridAdapter(userFuncList.filter { it.isVisible })
    }

    /**
     * Posts points first, then asks the WeChat API held by MyApplication to open the release build
     * of the mini program with the given user name.
     */
    private fun startDoctorActivity() {
        BonusPointRepo.postAddPoint(requireActivity(), 5)
        val launchMiniProgramReq = WXLaunchMiniProgram.Req()
        launchMiniProgramReq.userName = "gh_000000000000"
        launchMiniProgramReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        MyApplication.wxApi.sendReq(launchMiniProgramReq)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Needed for the crop flow: without it the picker never gets the chooser or crop result
        // and onCropImage is not called.
        imagePicker.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        imagePicker.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    // Keeps a local copy of the cropped portrait in the app's files dir
    private fun copyToFilesDir(from: String) {
        var stream: FileOutputStream? = null
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(File(from))
            stream = requireActivity().openFileOutput(PORTRAIT_PATH, Context.MODE_PRIVATE)
            // Copies in 2 KB chunks until read returns -1 at end of file.
            val buffer = ByteArray(2 * 1024)
            var count = inputStream.read(buffer)
            while (count > 0) {
                stream.write(buffer, 0, count)
                count = inputStream.read(buffer)
            }
        } catch (e: Exception) {
            // Errors are printed and not rethrown, so onCropImage still shows and uploads the
            // image when the copy fails.
            println(e)
        } finally {
            inputStream?.close()
            stream?.close()
        }
    }

    /**
     * Uses the view-holder pattern: a row is inflated only when no recycled view is given, and its
     * holder is stored in the view's tag.
     */
    private inner class UserFuncGridAdapter(private val dataSource: List<UserFunc>) : BaseAdapter() {

        inner class ViewHolder {
            lateinit var container: ViewGroup
            lateinit var txtUserFunc: TextView
            lateinit var imgUserFunc: ImageView
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val view: View
            if (convertView == null) {
                holder = ViewHolder()
                view = LayoutInflater.from(parent.context).inflate(R.layout.item_user_center, parent, false)
                view.tag = holder
                holder.container = view.container
                holder.txtUserFunc = view.txt_user_func
                holder.imgUserFunc = view.img_user_func
            } else {
                // A recycled view brings back the holder set when it was inflated, so its child
                // views need no new lookup.
                holder = convertView.tag as ViewHolder
                view = convertView
            }

            val data = dataSource[position]
            holder.txtUserFunc.text = data.text
            holder.imgUserFunc.setImageResource(data.iconResource)
            // The listener is set again on every bind because a recycled view may now stand for
            // another position.
            holder.container.setOnClickListener { data.onClick.invoke() }

            return view
        }

        override fun getItem(position: Int): Any {
            return dataSource[position]
        }

        override fun getItemId(position: Int): Long {
            // The position doubles as the id since the list does not change after the adapter is
            // built.
            return position.toLong()
        }

        override fun getCount(): Int {
            return dataSource.size
        }
    }
}
