/*
 * The data object of the /user/ answer, filled by Gson; msg_push is nullable, so it may be
 * missing.
 */
package com.example.tanhuos.api.model

data class UserInfoData(
        val phone: String,
        val phone_code: String,
        var begin_push: String,
        var end_push: String,
        val head_image: String,
        val name: String,
        val level: Int,
        val music: Map<String, String>,
        val msg_push: Boolean?,
        val msg_phone: String
)
