/*
 * Hosts one SpikeFragment, handing it the launch intent's "type" extra (0 when absent) as its
 * "type" argument.
 */
package com.example.tanhuos.ui.today

import android.os.Bundle

import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.home.SpikeFragment

class TodayListActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_today_list)
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            val fragment = SpikeFragment()
            fragment.arguments = Bundle().also { it.putInt("type", intent.getIntExtra("type", 0)) }
            supportFragmentManager.beginTransaction().add(R.id.today_container, fragment).commit()
        }
    }
}
