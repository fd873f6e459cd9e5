package com.example.tanhuos.ui.social

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Holds the trans page (page_mall_view).
 */
class socialHoldView(val mView: View, val context: AppCompatActivity)
