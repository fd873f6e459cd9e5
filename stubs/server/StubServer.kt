// Stand-in for the app's backend, which can't be had: serves the app's endpoints from data.json, state kept in memory.
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO

class StubServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"
    val state = JsonObject()

    init {
        reset()
        server.createContext("/") { handle(it) }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    fun reset() = synchronized(state) {
        val seed = JsonParser.parseString(File(System.getProperty("stub.data") ?: "stubs/server/data.json").readText())
        state.keySet().toList().forEach { state.remove(it) }
        seed.asJsonObject.entrySet().forEach { state.add(it.key, it.value) }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimEnd('/').ifEmpty { "/" }
            val p = params(ex)
            when {
                path.startsWith("/img/") -> send(ex, 200, "image/png", png(path.substringAfterLast('/')))
                path == "/user/app_download" ->
                    send(ex, 200, "application/octet-stream", "tanhuo package ${p.s("version")}\n".toByteArray())
                else -> {
                    val answer = synchronized(state) { route(ex.requestMethod, path, p) }
                    val text = render(gson.toJson(answer ?: reply(0, JsonNull.INSTANCE)))
                    send(ex, if (answer == null) 404 else 200, "application/json; charset=utf-8", text.toByteArray())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "application/json; charset=utf-8", """{"status":0,"data":null}""".toByteArray())
        }
    }

    private fun route(method: String, path: String, p: JsonObject): JsonObject? = when (path) {
        "/user" -> {
            if (method == "PUT") updateUser(p)
            ok(user())
        }
        "/user/customize" -> ok(JsonArray().apply {
            (state["customize"].asJsonObject[p.s("key")]?.asJsonArray ?: JsonArray()).forEach {
                val value = it.asJsonObject["value"]
                add(JsonObject().apply { addProperty("value", if (value.isJsonPrimitive) value.asString else value.toString()) })
            }
        })
        "/user/server_time" -> ok(System.currentTimeMillis() + (state["server_time_offset"].asJsonObject[p.s("type")]?.asLong ?: 0))
        "/user/msg_margin" -> ok(state["msg_margin"])
        "/user/msg_radar" -> ok(state["msg_radar"])
        "/user/msg_pay_config" -> ok(state["msg_pay_config"])
        "/user/weixinbuy_msg" -> {
            // records an unpaid order; no messages are added until a payment that never comes
            val order = obj("order_id" to "wx${state["orders"].asJsonArray.size() + 1}", "msg_num" to p.s("msg_num"), "paid" to false)
            state["orders"].asJsonArray.add(order)
            ok(order)
        }
        "/user/message/home" -> ok(obj("result" to state["messages"]))
        "/user/dynamic_count" -> ok(obj("count" to list("user_dynamics").count { it.s("author_user_id") == user().s("user_id") }))
        "/user/home" -> ok(obj("items" to page(list("user_dynamics").filter {
            (p.s("author_user_id").isEmpty() || it.s("author_user_id") == p.s("author_user_id")) &&
                (p.s("dynamic_type").isEmpty() || it.s("dynamic_type") == p.s("dynamic_type"))
        }, p)))
        "/user/draw_sms" -> ok(state["draw_sms"])
        "/user/quick_skip" -> ok(list("quick_skip").filter { p.s("show_place").isEmpty() || it.s("show_place") == p.s("show_place") })
        "/user/area" -> ok(state["areas"])
        "/points_mall/points_num" -> ok(state["points_num"])
        "/points_mall/points_sign_in" -> ok(state["points_sign_in"])
        "/radar/channels" -> ok(list("radar_channels").filter { it["follow"].asBoolean }.map { obj("id" to it["id"], "name" to it["name"]) })
        "/radar/history" -> {
            val ids = p.s("radar_ids").split(",")
            val shielded = state["shielded"].asJsonArray.map { it.asString }
            val names = list("radar_channels").associate { it.s("id") to it["name"] }
            ok(page(list("radar_history").filter { it.s("radar_id") in ids && it.s("id") !in shielded }
                .sortedByDescending { render(it.s("time")) }
                .map { it.deepCopy().apply { add("radar_name", names[it.s("radar_id")] ?: JsonPrimitive("")) } }, p))
        }
        "/radar/shield" -> {
            if (JsonPrimitive(p.s("rp_id")) !in state["shielded"].asJsonArray) state["shielded"].asJsonArray.add(p.s("rp_id"))
            ok(JsonNull.INSTANCE)
        }
        "/calendar/month" -> {
            val month = "%04d-%02d".format(p.s("year").toInt(), p.s("month").toInt())
            val brands = p.s("brand_ids").split(",").filter { it.isNotEmpty() }
            val days = sortedMapOf<String, JsonArray>()
            list("calendar").filter { brands.isEmpty() || it.s("brand_id") in brands }
                .filter { p.s("is_hot") != "true" || it["is_hot"].asBoolean }
                .sortedBy { render(it.s("public_time")) }
                .forEach {
                    val day = render(it.s("public_time")).take(10)
                    if (day.startsWith(month)) days.getOrPut(day) { JsonArray() }.add(it)
                }
            ok(days.map { obj(it.key to it.value) })
        }
        "/calendar/v2/ecomproduct_booklist" ->
            ok(list("booklist").filter { it.s("type") == p.s("type").ifEmpty { "0" } }.sortedBy { render(it.s("public_time")) })
        "/calendar/v2/user_ecomproduct_map" -> ok(state["book_map"])
        "/calendar/v2/ecomproduct_book" -> {
            // a cancelled booking leaves the user's map
            if (p.s("is_book") == "true") state["book_map"].asJsonObject.add(p.s("product_id"), obj("is_book" to true))
            else state["book_map"].asJsonObject.remove(p.s("product_id"))
            ok(state["book_map"])
        }
        "/calendar/goods_details" -> state["goods"].asJsonObject[p.s("goods_code")]?.let { ok(it) } ?: reply(0, JsonNull.INSTANCE)
        "/calendar/tide_publish_plan" -> ok(obj("tide_publish_plan" to state["tide_publish_plan"]))
        "/calendar/import_draw" -> ok(state["import_draw"])
        "/calendar/cityChannels" -> ok(state["city_channels"].asJsonObject[p.s("area_id")] ?: JsonArray())
        "/dynamics/release_trans" -> state["deals"].asJsonObject[p.s("dynamic_id")]?.let { ok(it) } ?: reply(0, JsonNull.INSTANCE)
        "/dynamics/want" -> state["deals"].asJsonObject[p.s("dynamic_id")]?.asJsonObject?.let {
            it.addProperty("want_num", it["want_num"].asInt + 1)
            ok(obj("want_num" to it["want_num"]))
        } ?: reply(0, JsonNull.INSTANCE)
        // these two are read by their top-level status
        "/dynamics/is_id_verification" -> reply(state["id_verification"], JsonNull.INSTANCE)
        "/dynamics/dynamics_contact_info" -> reply(!state["contact_info"].isJsonNull, state["contact_info"])
        "/callback" -> ok(carrier(p.s("phone")))
        else -> null
    }

    private fun updateUser(p: JsonObject) {
        val user = user()
        p.entrySet().filter { it.key in user.keySet() && it.key != "level" }.forEach { (key, value) ->
            val old = user[key]
            // form bodies carry every value as text; keep booleans boolean
            user.add(key, if (old.isJsonPrimitive && old.asJsonPrimitive.isBoolean) JsonPrimitive(value.asString == "true") else value)
        }
    }

    private fun carrier(phone: String): String {
        if (!phone.matches(Regex("1\\d{10}"))) return ""
        return carriers.entries.firstOrNull { phone.take(3) in it.value.split(" ") }?.key ?: ""
    }

    private val carriers = mapOf(
        "移动" to "134 135 136 137 138 139 147 150 151 152 157 158 159 172 178 182 183 184 187 188 195 198",
        "联通" to "130 131 132 145 155 156 166 167 171 175 176 185 186 196",
        "电信" to "133 149 153 162 173 177 180 181 189 190 191 193 199"
    )

    private fun user() = state["user"].asJsonObject

    private fun list(key: String) = state[key].asJsonArray.map { it.asJsonObject }

    private fun page(items: List<JsonObject>, p: JsonObject): List<JsonObject> {
        val size = p.s("page_size").toIntOrNull() ?: 10
        val num = p.s("page_num").toIntOrNull() ?: 1
        return items.drop((num - 1) * size).take(size)
    }

    private fun ok(data: Any?) = reply(1, data)

    private fun reply(status: Any, data: Any?) = obj("status" to status, "data" to data)

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { add(it.first, it.second as? JsonElement ?: gson.toJsonTree(it.second)) }
    }

    private fun JsonObject.s(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    // "{base}" → this server's URL; "{t+SECONDS}" / "{t-SECONDS}" → local time relative to now
    private fun render(text: String): String {
        val now = System.currentTimeMillis()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return Regex("\\{t([+-]\\d+)}").replace(text.replace("{base}", url)) {
            format.format(Date(now + it.groupValues[1].toLong() * 1000))
        }
    }

    private fun params(ex: HttpExchange): JsonObject {
        val p = JsonObject()
        val form = { text: String? ->
            text?.split("&")?.filter { it.isNotEmpty() }?.forEach {
                p.addProperty(URLDecoder.decode(it.substringBefore("="), "UTF-8"), URLDecoder.decode(it.substringAfter("=", ""), "UTF-8"))
            }
        }
        form(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).trim()
        if (body.startsWith("{")) JsonParser.parseString(body).asJsonObject.entrySet().forEach { p.add(it.key, it.value) } else form(body)
        return p
    }

    private fun png(name: String): ByteArray {
        val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 48, 48, IntArray(48 * 48) { name.hashCode() and 0xFFFFFF }, 0, 48)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8377).start()
    println("stub backend listening on ${server.url}")
}
