/*
 * Empty screen inheriting BaseActivity unchanged, so no EventBus registration happens.
 */
package com.example.tanhuos.ui.channel

import com.example.tanhuos.base.BaseActivity

class ChannelActivity : BaseActivity()
