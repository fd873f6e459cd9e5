package com.example.tanhuos.ui.settings

import com.example.tanhuos.base.BaseActivity

/**
 * A screen class with no body; it only inherits BaseActivity.
 */
class NoticeRepairActivity : BaseActivity()
