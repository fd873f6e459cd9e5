package com.example.tanhuos.ui.user

import com.example.tanhuos.base.BaseActivity

/**
 * A screen class with no body; it only inherits BaseActivity.
 */
class UserInfoActivity : BaseActivity()
