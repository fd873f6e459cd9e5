/*
 * Bare BaseActivity subclass; isRegisteredEventBus stays false, so it gets no events.
 */
package com.example.tanhuos.ui.deal

import com.example.tanhuos.base.BaseActivity

class PublishDealActivity : BaseActivity()
