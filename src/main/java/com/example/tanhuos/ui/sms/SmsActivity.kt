package com.example.tanhuos.ui.sms

import com.example.tanhuos.base.BaseActivity

/**
 * A screen class with no body; it only inherits BaseActivity.
 */
class SmsActivity : BaseActivity()
