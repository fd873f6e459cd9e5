/*
 * Shows the user's list of bookable products and their booked state. onCreate wires the back
 * button, starts two requests and sets up the RecyclerView with a NoticeListAdapter. One request
 * fills the rows by merging the "array" intent extra with the server list, and the other hands the
 * adapter a map of booked products. ecomproductProduct changes a booking, announces it on the
 * event bus and then reloads only the map.
 */
package com.example.tanhuos.ui.home

import android.os.Bundle
import android.widget.ImageButton

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class MyNoticeListActivity : BaseActivity() {
    private lateinit  var listAdapter: NoticeListAdapter
    private lateinit  var listView: RecyclerView
    /**
     * Rows accumulate here, because getEcomproductBooklist appends without clearing, so each call
     * adds its rows again.
     */
    private var listData: JsonArray = JsonArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_notice_list)
        findViewById<ImageButton>(R.id.notice_info_back).clickWithTrigger { finish() }
        getNoticeBookMap()
        getEcomproductBooklist()
        listView = findViewById(R.id.list_view)
        listView.layoutManager = LinearLayoutManager(this)
        listAdapter = NoticeListAdapter(this)
        listView.adapter = listAdapter
    }

    fun getEcomproductBooklist() {
        HttpHelps.get().getJsonObject(url = "/calendar/v2/ecomproduct_booklist",
                hashMapOf("key" to "spike_back_banner"))
                .success {
                    val tempArray = JsonArray()
                    // The intent extra must be JSON array text whose objects carry a product_id.
                    val array: JsonArray = Gson().fromJson(intent.getStringExtra("array"),
                            JsonArray::class.java)
                    // This keeps the server products whose product_id matches none of those passed
                    // in. For passed ids 1, 2 and server ids 2, 3, the rows become 1, 2, the
                    // header, then 3.
                    it["data"].asJsonArray.forEach {jo ->
                        var flag = false
                        array.forEach {ja ->
                            if (ja.asJsonObject["product_id"].asString == jo.asJsonObject["product_id"].asString) {
                                flag = true
                            }
                        }
                        if (!flag) {
                            tempArray.add(jo)
                        }
                    }
                    // The passed-in products come first, in their given order.
                    listData.addAll(array)
                    // Products missing from the passed-in list follow under a header row
                    if (tempArray.size() > 0) {
                        listData.add(JsonObject().also { it.addProperty("class_time", "暂无发售") })
                        listData.addAll(tempArray)
                    }
                    listAdapter.setData(listData)
                }
    }

    fun getNoticeBookMap() {
        HttpHelps.get().getJsonObject(url = "/calendar/v2/user_ecomproduct_map",
                hashMapOf("key" to "spike_back_banner"))
                .success {
                    // A null map means nothing is booked.
                    listAdapter.setEcomproductMap(if (it["data"].isJsonNull) JsonObject() else it["data"].asJsonObject)
                    // The rows are redrawn so that their booked state follows the new map.
                    listAdapter.notifyDataSetChanged()
                }
    }
    fun ecomproductProduct(productId: String, book: Boolean) {
        HttpHelps.get().postJsonObject(url = "/calendar/v2/ecomproduct_book",
                hashMapOf("product_id" to productId, "is_book" to book))
                .success {
                    // This is posted only after the server accepts the change, so subscribers to
                    // BOOK_LIST_NOTIFY learn of it.
                    EventBusUtils.post(EventCode.BOOK_LIST_NOTIFY)
                    getNoticeBookMap()
                }
    }
}
