/*
 * Runs the account settings screen: it binds the views, wires click handlers that open other
 * screens, clear the cache or check for an app update, and fills labels from preferences and
 * server calls. onCreate binds the views before any handler or request touches the lateinit
 * fields. onResume refreshes the ID verification, browser and phone labels each time the screen
 * returns. The "user_id_card_status" preference is shared state: "0" means verified, and both the
 * label and the ID button branch on it.
 */
package com.example.tanhuos.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.service.DownloadService
import com.example.tanhuos.ui.idcard.ContactSettingActivity
import com.example.tanhuos.ui.idcard.IdCardActivity
import com.example.tanhuos.ui.idcard.IdCardInfoActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.DataCleanManager
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File

class SettingsActivity : BaseActivity() {
    private lateinit var uploadButton: View
    private lateinit var browserButton: View
    private lateinit var backView: ImageButton
    private lateinit var cancelButton: View
    private lateinit var clearButton: View
    private lateinit var aboutButton: View
    private lateinit var logoutButton: View
    private lateinit var settings_home_id_card: TextView
    private lateinit var settings_home_browser_name: TextView
    private lateinit var phoneBtnView: RelativeLayout
    private lateinit var phoneView: TextView
    private lateinit var contactButton: View
    private lateinit var contactView: TextView
    private lateinit var cacheView: TextView
    /**
     * initView must run before initEvent and setContact, because both use the lateinit views; in
     * the other order they would throw UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initView()
        initEvent()
        initShieldNum()
        setContact()
    }

    private fun initUserDyInfo() {
        // The server is asked only while the cached status is not "0". The default "-1" forces a
        // request when nothing is stored, and once "0" is saved later resumes set the label
        // without a request.
        if (PreferencesUtil.getString("user_id_card_status", "-1") != "0") {
            HttpHelps.get().getJsonObject("/dynamics/is_id_verification")
                    .success {
                        // The status is saved before the label is set, so the ID button handler,
                        // which reads the same key, opens the matching screen next time.
                        PreferencesUtil.saveValue("user_id_card_status", it.get("status").asString)
                        if (it.get("status").asString == "0") {
                            settings_home_id_card.text = "已认证"
                        } else {
                            settings_home_id_card.text = "未认证"
                        }
                    }
        } else {
            settings_home_id_card.text = "已认证"
        }
    }

    private fun setContact() {
        // dynamics/dynamics_contact_info
        HttpHelps.get().getJsonObject("/dynamics/dynamics_contact_info")
                .success {
                    // The label changes only when "status" is true. Otherwise the earlier text
                    // stays.
                    if (it.get("status").asBoolean) contactView.text = it.get("data").asJsonObject.get("nickname").asString
                }
    }

    private fun initShieldNum() {
    }

    private fun initView() {
        backView = findViewById(R.id.settings_home_back)
        cancelButton = findViewById(R.id.settings_home_cancel_button)
        browserButton = findViewById(R.id.settings_home_browser)
        clearButton = findViewById(R.id.settings_home_clear)
        aboutButton = findViewById(R.id.settings_home_about)
        uploadButton = findViewById(R.id.settings_home_upload)
        logoutButton = findViewById(R.id.settings_home_out)
        settings_home_browser_name = findViewById(R.id.settings_home_browser_name)
        phoneBtnView = findViewById(R.id.settings_home_phone_btn)
        phoneView = findViewById(R.id.settings_home_phone)
        contactButton = findViewById(R.id.settings_home_contact)
        contactView = findViewById(R.id.settings_home_contact_text)
        cacheView = findViewById(R.id.settings_home_cache)
        settings_home_id_card = findViewById(R.id.settings_home_id_card)


        val aboutNum: TextView = findViewById(R.id.settings_home_about_num)
        aboutNum.text = ToolUtil.getVersionName()

        // The size is read once here and again after a clear in initEvent, so the label follows
        // the deletion.
        cacheView.text = DataCleanManager.getTotalCacheSize(this);

    }

    private fun initEvent() {
        backView.clickWithTrigger {
            finish()
        }
        logoutButton.clickWithTrigger(logoutClickListener(this))
        clearButton.clickWithTrigger {
            clearAllCache()
            cacheView.text = DataCleanManager.getTotalCacheSize(this)
        }
        aboutButton.clickWithTrigger {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        browserButton.clickWithTrigger {
            startActivity(Intent(this, BrowserSettingActivity::class.java))
        }

        uploadButton.clickWithTrigger {
            checkUpgrade()
        }



        phoneBtnView.clickWithTrigger {
            startActivity(Intent(this, PhoneChangeActivity::class.java))
        }
        contactButton.clickWithTrigger {
            // Request code 2 matches the branch in onActivityResult that reloads the contact name
            // after this screen returns OK.
            startActivityForResult(Intent(this, ContactSettingActivity::class.java), 2)
        }
        cancelButton.clickWithTrigger {
            startActivity(Intent(this, CancelAccountActivity::class.java))
        }
        findViewById<View>(R.id.settings_home_id_card_button).clickWithTrigger {
            // Only the cached value "0" opens the info screen. Any other value, including the "-1"
            // default, opens the verification screen.
            if (PreferencesUtil.getString("user_id_card_status", "-1") == "0") {
                startActivity(Intent(this, IdCardInfoActivity::class.java))
            } else {
                startActivity(Intent(this, IdCardActivity::class.java))
            }
        }
    }

    //检查升级
    fun checkUpgrade() {
        HttpHelps.get().getJsonObject("/user/customize", hashMapOf(
                "key" to "app_version"
        )).success {
            // An empty "data" array ends the check with neither a download nor a toast. Otherwise
            // the last entry's "value" is used; it is a JSON string that is parsed a second time
            // into an object.
            if (it.get("data").asJsonArray.size() > 0) {
                val versionInfo = Gson().fromJson(
                        it.get("data").asJsonArray.last().asJsonObject.get("value").asString,
                        JsonObject::class.java
                )
                var remoteVersion = versionInfo.get("version").asString;
                remoteVersion = remoteVersion.split(".").joinToString("") { it.padStart(3, '0') };
                // Each part is padded to three digits and the whole with trailing zeros to
                // eighteen, so versions compare as numbers, e.g. "1.2.3" becomes "001002003" and
                // then 1002003000000000.
                val remoteVersionInt = String.format("%s%0" + (18 - remoteVersion.length) + "d", remoteVersion, 0).toLong()

                var version = ToolUtil.getVersionName();
                version = version.split(".").joinToString("") { it.padStart(3, '0') };
                // The local version gets the same padding so both values have the same width, e.g.
                // "1.2.10" gives 1002010000000000, which is below a remote "1.3" at 1003000000000000.
                val versionInt = String.format("%s%0" + (18 - version.length) + "d", version, 0).toLong()

                // Only a strictly newer remote version starts the download. An equal or older one
                // shows the up-to-date toast.
                if (remoteVersionInt > versionInt) {
                    var intent = Intent(this@SettingsActivity, DownloadService::class.java)
                    // The service gets the raw version with its dots removed, without padding; for
                    // example "1.3.0" becomes "130".
                    intent.putExtra("version", versionInfo.get("version").asString.replace(".", ""))
                    startService(intent)

                } else {
                    ToolUtil.makeToast(this@SettingsActivity, "已经是最新版本").show();
                }
            }
        }
    }

    /**
     * 清除本应用的缓存
     *
     * @param context
     */
    private fun clearAllCache(context: Context = this) {
        // The internal cache is always cleared. The external cache is cleared only when storage is
        // mounted, and a null externalCacheDir counts as success in deleteDir.
        deleteDir(context.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            deleteDir(context.externalCacheDir)
        }
    }

    /**
     * 递归删除文件夹及其中的文件，传入的是文件时直接删除
     *
     * @param dir
     * @return
     */
    private fun deleteDir(dir: File?): Boolean {
        // Children are deleted first because a directory must be empty before its own delete can
        // succeed. The loop stops at the first failure and returns false, so the remaining entries
        // and the directory itself are kept.
        if (dir != null && dir.isDirectory) {
            val children: Array<String> = dir.list()
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
        }
        // For a file, or an emptied directory, the result is that of delete(). A null dir returns
        // true.
        return dir?.delete() ?: true
    }

    override fun onResume() {
        super.onResume()
        initUserDyInfo()
        // The key and the default are the same string, so that string is shown until a browser
        // choice is stored under it.
        var text = PreferencesUtil.getString("系统默认", "系统默认")
        settings_home_browser_name.text = text
        // Reading these in onResume, not onCreate, means values saved while another screen was
        // open show up on return.
        phoneView.text = PreferencesUtil.getString("user_phone")

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored. Request code 2 reloads the contact name, and
        // code 1 calls initShieldNum.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            1 -> initShieldNum()
            2 -> setContact()
        }
    }

}
