package com.example.tanhuos.utils

import com.example.tanhuos.api.HttpHelps

object ServerTimeUtil {

    /**
     * Asks the server for the clock of a source (1 taobao, 2 jd, 3 beijing) and hands its epoch ms to cb.
     */
    fun getTime(type: Int, cb: (Long) -> Unit) {
        HttpHelps.get().getJsonObject("/user/server_time", hashMapOf("type" to type)).success {
            cb(it["data"].asLong)
        }
    }
}
