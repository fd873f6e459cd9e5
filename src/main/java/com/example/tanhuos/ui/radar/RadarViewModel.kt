package com.example.tanhuos.ui.radar

import androidx.lifecycle.ViewModel

/**
 * A ViewModel subclass with no members of its own.
 */
class RadarViewModel : ViewModel()
