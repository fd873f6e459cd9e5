/*
 * A screen class with no body; it only inherits BaseActivity.
 */
package com.example.tanhuos.ui.monitoring

import com.example.tanhuos.base.BaseActivity

class MonitoringInputActivity : BaseActivity()
