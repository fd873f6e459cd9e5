package com.example.tanhuos.api.model

import com.google.gson.JsonArray

// One map per day: {"yyyy-MM-dd": [product, …]}.
class CalendarData : ArrayList<Map<String, JsonArray>>()
