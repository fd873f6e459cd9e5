package com.example.tanhuos.ui.taobao

import com.example.tanhuos.base.BaseActivity

/**
 * A screen class with no body; it only inherits BaseActivity.
 */
class TaoBaoSkipActivity : BaseActivity()
