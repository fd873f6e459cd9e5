/*
 * A click handler object that fits anywhere a (View) -> Unit is taken; it ignores the clicked
 * view.
 */
package com.example.tanhuos.ui.settings

import android.app.Activity
import android.content.Intent
import android.view.View
import com.example.tanhuos.MainActivity
import com.example.tanhuos.utils.PreferencesUtil

/**
 * Logout: forgets the saved user values and returns to a fresh MainActivity task.
 */
class logoutClickListener(private val activity: Activity) : (View) -> Unit {
    override fun invoke(view: View) {
        // Only these keys are removed; every other value in the preferences file stays.
        PreferencesUtil.remove(
            "user_id", "user_phone", "phone_code", "begin_push", "end_push",
            "user_old_lever", "user_id_card_status"
        )
        val intent = Intent(activity, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK finishes every activity already in the task, so Back cannot
        // return to a screen from before logout.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
    }
}
