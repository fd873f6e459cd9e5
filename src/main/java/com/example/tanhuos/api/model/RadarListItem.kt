/*
 * One /radar/history entry; Gson fills each field from the JSON member of the same name.
 */
package com.example.tanhuos.api.model

data class RadarListItem(
        val id: String,
        val radar_id: String,
        val radar_name: String,
        val product_name: String,
        val img_url: String,
        val price: String,
        val time: String,
        val link_urls: List<String>
)
