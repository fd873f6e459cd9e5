/*
 * A screen class with no body; it only inherits BaseActivity.
 */
package com.example.tanhuos.ui.message

import com.example.tanhuos.base.BaseActivity

class MessageRootActivity : BaseActivity()
