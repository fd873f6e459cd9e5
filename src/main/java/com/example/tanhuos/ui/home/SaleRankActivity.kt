/*
 * An activity with no members of its own; everything comes from BaseActivity.
 */
package com.example.tanhuos.ui.home

import com.example.tanhuos.base.BaseActivity

class SaleRankActivity : BaseActivity()
