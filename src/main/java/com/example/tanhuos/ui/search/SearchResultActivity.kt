package com.example.tanhuos.ui.search

import com.example.tanhuos.base.BaseActivity

/**
 * A screen class with no body; it only inherits BaseActivity.
 */
class SearchResultActivity : BaseActivity()
