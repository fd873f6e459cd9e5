/*
 * Typed calls to the server: each sends a GET through HttpHelps.request and parses only the
 * answer's "data" member into a model class with Gson.
 */
package com.example.tanhuos.api

import com.example.tanhuos.api.model.CalendarData
import com.example.tanhuos.api.model.RadarListItem
import com.example.tanhuos.api.model.UserInfoData
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

object Api {
    fun getUserInfo(): HttpRequest<UserInfoData> =
        HttpHelps.get().request("GET", "/user/", emptyMap(), false) {
            Gson().fromJson(data(it), UserInfoData::class.java)
        }

    fun getCalendarData(year: String, month: String, brandIds: ArrayList<String>, isHot: Boolean): HttpRequest<CalendarData> =
        HttpHelps.get().request("GET", "/calendar/month", hashMapOf(
                "year" to year,
                "month" to month,
                "brand_ids" to brandIds.joinToString(","),
                "is_hot" to isHot
        ), false) {
            Gson().fromJson(data(it), CalendarData::class.java)
        }

    fun getRadarHistory(radarIds: ArrayList<String>, pageNum: String): HttpRequest<ArrayList<RadarListItem>> =
        HttpHelps.get().request("GET", "/radar/history", hashMapOf(
                "radar_ids" to radarIds.joinToString(","),
                "page_num" to pageNum,
                "page_size" to 10
        ), false) {
            // A TypeToken keeps the element type, which a plain class literal would lose to
            // erasure.
            Gson().fromJson<ArrayList<RadarListItem>>(data(it), object : TypeToken<ArrayList<RadarListItem>>() {}.type)
        }

    /**
     * Parses the whole answer, then returns its data member, which is null when that key is
     * absent.
     */
    private fun data(text: String): JsonElement = Gson().fromJson(text, JsonObject::class.java).get("data")
}
