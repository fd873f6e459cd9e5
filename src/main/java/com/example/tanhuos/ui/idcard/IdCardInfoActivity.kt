/*
 * A screen class with no body; it only inherits BaseActivity.
 */
package com.example.tanhuos.ui.idcard

import com.example.tanhuos.base.BaseActivity

class IdCardInfoActivity : BaseActivity()
