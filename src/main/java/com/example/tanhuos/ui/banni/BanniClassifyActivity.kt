/*
 * A screen with only BaseActivity's behaviour; it does not join EventBus.
 */
package com.example.tanhuos.ui.banni

import com.example.tanhuos.base.BaseActivity

class BanniClassifyActivity : BaseActivity()
