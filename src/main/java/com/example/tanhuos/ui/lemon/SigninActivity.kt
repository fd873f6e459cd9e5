/*
 * A screen class with no body; it only inherits BaseActivity.
 */
package com.example.tanhuos.ui.lemon

import com.example.tanhuos.base.BaseActivity

class SigninActivity : BaseActivity()
