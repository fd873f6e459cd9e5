/*
 * Shows a booking list whose products are grouped by hour, with each product's booked state taken
 * from a separate map. onCreateView builds the list and starts both fetches. A BOOK_LIST_NOTIFY
 * message or a successful book call refetches only the map. Every request is tied to this
 * fragment's lifecycle, so answers that arrive after destroy are dropped.
 */
package com.example.tanhuos.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.tanhuos.R
import com.example.tanhuos.WebViewActivity
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.base.BaseFragment
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class SpikeFragment : BaseFragment() {
    private lateinit var listAdapter: SpikeListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_spike, container, false)
        val spike_list: RecyclerView = root.findViewById(R.id.spike_list)
        spike_list.layoutManager = LinearLayoutManager(context)
        // The host activity must be a BaseActivity, or this cast throws.
        listAdapter = SpikeListAdapter(this, activity as BaseActivity)
        // Only the first argument, a URL, is used; it opens in WebViewActivity.
        listAdapter.setSkipListener { url, _, _, _ ->
            startActivity(Intent(context, WebViewActivity::class.java).putExtra("url", url))
        }
        spike_list.adapter = listAdapter
        getBooklist()
        // The two requests run in parallel and may answer in either order.
        getBookMap()
        return root
    }

    override fun isRegisteredEventBus(): Boolean = true

    override fun onMessage(event: EventMessage) {
        if (event.code == EventCode.BOOK_LIST_NOTIFY) getBookMap()
    }

    private fun getBooklist() {
        // Without arguments or a type entry, type is 0; it goes both to the server and to the
        // adapter.
        val type = arguments?.getInt("type", 0) ?: 0
        HttpHelps.get().getJsonObject("/calendar/v2/ecomproduct_booklist", hashMapOf("type" to type)).success {
            // A header row {"group", "class_time": "MM-dd HH"} goes before the first product of each hour.
            val rows = ArrayList<JsonElement>()
            var hour = ""
            it["data"].asJsonArray.forEach { product ->
                val publicTime = product.asJsonObject["public_time"].asString
                // Cuts "yyyy-MM-dd HH:mm:ss" to "yyyy-MM-dd HH", so a new header starts whenever
                // the hour differs from the previous product's; products must come sorted to get
                // one header per hour.
                if (publicTime.substring(0, 13) != hour) {
                    hour = publicTime.substring(0, 13)
                    rows.add(JsonObject().also { group ->
                        group.addProperty("group", hour)
                        group.addProperty("class_time", publicTime.substring(5, 13))
                    })
                }
                rows.add(product)
            }
            listAdapter.setData(rows, type)
        }.setLifecycle(this)
    }

    private fun getBookMap() {
        HttpHelps.get().getJsonObject("/calendar/v2/user_ecomproduct_map").success {
            // A JSON null data member becomes an empty map, so every row counts as unbooked.
            listAdapter.ecomproductMap = if (it["data"].isJsonNull) JsonObject() else it["data"].asJsonObject
            listAdapter.notifyDataSetChanged()
        }.setLifecycle(this)
    }

    fun ecomproductProduct(productId: String, book: Boolean) {
        HttpHelps.get().postJsonObject("/calendar/v2/ecomproduct_book",
                hashMapOf("product_id" to productId, "is_book" to book)).success {
            // After the server accepts the change, the map is fetched again instead of being
            // edited locally.
            getBookMap()
        }.setLifecycle(this)
    }
}
