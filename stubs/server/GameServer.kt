// A plain stand-in for the game's server (the one HRAndroidAPI.BASE_URL names), for runs and tests
// here: the JDK's HttpServer on loopback, all state in memory, every answer computed from the
// requests it got. Answers are one-line JSON shaped like com.zallazo.api.jsonobject, errors are
// {"error":...,"desc":...}, the login token is plain text. Times are in seconds since the epoch.
package stubs.server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Random
import java.util.UUID
import kotlin.math.*

/** A tower of the settings: game is "scavenging" or "waves". */
class Tower(val id: String, val lat: Double, val lon: Double, val game: String)

class GameServer private constructor(
    private val http: HttpServer,
    val towers: List<Tower>,
    val reach: Double,
    val buildSeconds: Long,
    val pollSeconds: Long,
    val inventoryMax: Int,
    val teleporterRates: List<Int>,
    val pillagePercent: Int,
    private val random: Random,
    val version: String,
    val android: String?
) {
    val port: Int get() = http.address.port
    val url: String get() = "http://${http.address.hostString}:$port"
    /** While true every request answers 503; while failing is true, 500. */
    @Volatile var maintenance = false
    @Volatile var failing = false

    fun stop() = http.stop(0)

    private class Fail(val status: Int, val error: String, val desc: String) : Exception(desc)
    private class Reply(val status: Int, val body: String, val type: String = "application/json")
    private class Notif(val id: String, val type: String, val date: Long, val parameter: String?)
    private class Message(val id: String, val user: User, val time: Long, val content: String)
    private class User(val id: String, val username: String, val email: String, val password: String) {
        var fortress: Fortress? = null
        var lat: Double? = null
        var lon: Double? = null
        val inventory = LinkedHashMap<String, Int>()
        var score = 0
        val notifs = ArrayList<Notif>()
        var game: Game? = null
    }
    private class Fortress(val id: String, val name: String, val lat: Double, val lon: Double, val created: Long) {
        val members = ArrayList<User>()
        val inventory = LinkedHashMap<String, Int>()
        val levels = LinkedHashMap<String, Int>()
        val starts = HashMap<String, Long>()
        val ends = HashMap<String, Long>()
        val allies = LinkedHashSet<Fortress>()
        val chat = ArrayList<Message>()
    }
    private class Poll(val id: String, val fortress: Fortress, val question: String, val target: Fortress, var closetime: Long) {
        val votes = LinkedHashMap<String, String>()
        var open = true
    }
    private class Reward(val type: String, val amount: Int)
    /** The game under way at a tower. Scavenging cells are numbered column * 6 + row (4 columns of 6). */
    private class Game(val tower: Tower) {
        val slabs = IntArray(24)
        val hidden = arrayOfNulls<Reward>(24)
        val shown = arrayOfNulls<Reward>(24)
        var energy = 100
        val found = ArrayList<Reward>()
        val waves = IntArray(4)
        val prizes = ArrayList<Reward>()
    }
    private class Blueprint(val name: String, val recipe: Map<String, Int>, val needs: Map<String, Int>)

    private val gson = Gson()
    private val startId = System.currentTimeMillis() / 1000
    private var seq = 0L
    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, User>()
    private val fortresses = LinkedHashMap<String, Fortress>()
    private val polls = LinkedHashMap<String, Poll>()

    private fun newId() = "%08x%016x".format(startId, ++seq)
    private fun now() = System.currentTimeMillis() / 1000
    private fun fail(status: Int, error: String, desc: String): Nothing = throw Fail(status, error, desc)
    private fun ok(value: Any?) = Reply(200, gson.toJson(value))

    // ---------------------------------------------------------------- requests

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val override = ex.requestHeaders.getFirst("X-HTTP-Method-Override")
            val method = if (ex.requestMethod == "POST" && override != null) override.uppercase() else ex.requestMethod
            val path = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            val params = form(ex.requestURI.rawQuery) + form(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            when {
                maintenance -> Reply(503, error("maintenance", "the server is under maintenance"))
                failing -> Reply(500, error("internal_error", "the server is failing"))
                else -> synchronized(this) { route(method, path, params, ex.requestHeaders.getFirst("Authorization")) }
            }
        } catch (f: Fail) {
            Reply(f.status, error(f.error, f.desc))
        } catch (e: Exception) {
            Reply(500, error("internal_error", e.toString()))
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", reply.type + "; charset=utf-8")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(error: String, desc: String) = gson.toJson(mapOf("error" to error, "desc" to desc))

    /** Query strings may start with "?&"; empty pairs are skipped. */
    private fun form(text: String?): Map<String, String> =
        (text ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }

    private fun route(m: String, p: List<String>, q: Map<String, String>, auth: String?): Reply {
        val r = p.joinToString("/")
        when {
            m == "GET" && r == "version" -> return ok(mapOf("version" to version, "android" to android))
            m == "GET" && r == "constants/teleporter-stats" -> return ok(mapOf("rates" to teleporterRates))
            m == "POST" && r == "tokens" -> return login(q)
            m == "DELETE" && p.size == 2 && p[0] == "tokens" -> {
                tokens.remove(p[1]) ?: fail(401, "unauthorized", "unknown token")
                return ok(mapOf("token" to "deleted"))
            }
            m == "POST" && r == "users" -> return register(q)
        }
        val me = tokens[auth?.removePrefix("Bearer ")?.trim() ?: ""] ?: fail(401, "unauthorized", "missing or unknown token")
        return when {
            m == "DELETE" && r == "users/me" -> deleteUser(me)
            m == "GET" && r == "users/me/detail" -> ok(userDetail(me))
            m == "PUT" && r == "users/me/position" -> {
                me.lat = number(q, "lat"); me.lon = number(q, "lon")
                ok(mapOf("lat" to me.lat, "lon" to me.lon))
            }
            m == "GET" && r == "users/me/vision" -> ok(vision(me))
            m == "GET" && r == "users/me/inventory" -> ok(inventoryJson(me.inventory, inventoryMax))
            m == "DELETE" && p.size == 4 && r.startsWith("users/me/inventory/") -> {
                take(me.inventory, p[3], amount(q))
                ok(inventoryJson(me.inventory, inventoryMax))
            }
            m == "PATCH" && p.size == 4 && r.startsWith("users/me/inventory/") -> deposit(me, p[3], q)
            m == "PUT" && r == "users/me/fortress-membership" -> join(me, q["id"] ?: "")
            m == "DELETE" && r == "users/me/fortress-membership" -> {
                val f = mine(me)
                f.members.remove(me); me.fortress = null
                ok(fortressJson(f))
            }
            m == "GET" && r == "users/me/notifications" -> {
                val since = q["since"]?.toLongOrNull() ?: 0
                ok(me.notifs.filter { it.date >= since }.map { mapOf("id" to it.id, "type" to it.type, "date" to it.date, "parameter" to it.parameter) })
            }
            m == "GET" && p.size == 2 && p[0] == "users" -> {
                val u = users[p[1]] ?: fail(404, "not_found", "no such user")
                ok(mapOf("id" to u.id, "username" to u.username, "fortress" to u.fortress?.id))
            }
            m == "POST" && r == "fortresses" -> createFortress(me, q["name"]?.trim() ?: "")
            m == "GET" && r == "fortresses/mine/detail" -> ok(fortressDetail(mine(me)))
            m == "POST" && r == "fortresses/mine/ally" -> openPoll(me, "ally", q["id"] ?: "")
            m == "POST" && r == "fortresses/mine/pillage" -> openPoll(me, "pillage", q["id"] ?: "")
            m == "GET" && r == "fortresses/mine/inventory" -> ok(inventoryJson(mine(me).inventory, null))
            m == "GET" && r == "fortresses/mine/buildings" -> { val f = mine(me); ok(blueprints.map { buildingJson(f, it) }) }
            m == "PATCH" && p.size == 4 && r.startsWith("fortresses/mine/buildings/") -> build(mine(me), p[3])
            m == "GET" && r == "fortresses/mine/chat" -> ok(mine(me).chat.map { messageJson(it) })
            m == "POST" && r == "fortresses/mine/chat" -> {
                val content = q["content"]?.trim() ?: ""
                if (content.isEmpty()) fail(400, "empty_message", "the message is empty")
                val msg = Message(newId(), me, now(), content)
                mine(me).chat.add(msg)
                ok(messageJson(msg))
            }
            m == "GET" && p.size == 2 && p[0] == "fortresses" -> ok(fortressJson(fortresses[p[1]] ?: fail(404, "not_found", "no such fortress")))
            m == "GET" && r == "polls" -> { val f = mine(me); ok(mapOf("polls" to polls.values.filter { it.fortress == f }.map { pollJson(it, me) })) }
            m == "GET" && p.size == 2 && p[0] == "polls" -> ok(pollJson(myPoll(me, p[1]), me))
            m == "PATCH" && p.size == 2 && p[0] == "polls" -> vote(me, myPoll(me, p[1]), q["vote"] ?: "")
            m == "GET" && p.size == 2 && p[0] == "interests" -> ok(towerJson(tower(p[1])))
            m == "PATCH" && p.size == 2 && p[0] == "interests" -> startGame(me, tower(p[1]))
            m == "GET" && r == "minigame" -> {
                val g = me.game ?: fail(404, "no_game", "no game under way")
                ok(towerJson(g.tower))
            }
            m == "DELETE" && r == "minigame" -> { game(me, null); ok(endGame(me)) }
            m == "GET" && r == "waves" -> {
                val w = game(me, "waves").waves
                ok(mapOf("xa" to w[0], "ya" to w[1], "xb" to w[2], "yb" to w[3]))
            }
            m == "PATCH" && r == "waves" -> {
                val g = game(me, "waves")
                me.game = null
                ok(g.prizes.map { give(me, it) }.filter { it.amount > 0 })
            }
            m == "DELETE" && r == "waves" -> { game(me, "waves"); me.game = null; ok(listOf<Reward>()) }
            m == "GET" && r == "scavenging" -> ok(gridJson(game(me, "scavenging")))
            m == "PATCH" && r == "scavenging" -> dig(game(me, "scavenging"), q)
            m == "DELETE" && r == "scavenging" -> { game(me, "scavenging"); ok(endGame(me)) }
            else -> fail(404, "not_found", "no such endpoint: $m /$r")
        }
    }

    private fun number(q: Map<String, String>, name: String) =
        q[name]?.toDoubleOrNull() ?: fail(400, "invalid_parameters", "$name is missing or not a number")

    private fun amount(q: Map<String, String>): Int {
        val a = q["amount"]?.toIntOrNull() ?: fail(400, "invalid_parameters", "amount is missing or not a number")
        if (a <= 0) fail(400, "invalid_parameters", "amount must be positive")
        return a
    }

    // ---------------------------------------------------------------- accounts

    private fun login(q: Map<String, String>): Reply {
        val u = users.values.find { it.email.equals(q["email"], true) && it.password == q["password"] }
            ?: fail(400, "invalid_credentials", "wrong email or password")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = u
        return Reply(200, token, "text/plain")
    }

    private fun register(q: Map<String, String>): Reply {
        val username = q["username"] ?: ""
        val email = q["email"] ?: ""
        val password = q["password"] ?: ""
        if (username.isEmpty() || email.isEmpty() || password.isEmpty()) fail(400, "invalid_parameters", "username, email and password are needed")
        if (users.values.any { it.email.equals(email, true) }) fail(400, "address_in_use", "this address is already used")
        if (users.values.any { it.username.equals(username, true) }) fail(400, "username_in_use", "this username is already used")
        val u = User(newId(), username, email, password)
        users[u.id] = u
        return ok(mapOf("id" to u.id, "username" to u.username))
    }

    private fun deleteUser(me: User): Reply {
        me.fortress?.members?.remove(me)
        users.remove(me.id)
        tokens.values.removeIf { it == me }
        return ok(mapOf("id" to me.id, "username" to me.username))
    }

    private fun userDetail(u: User) = mapOf(
        "id" to u.id, "username" to u.username, "email" to u.email, "fortress" to u.fortress?.id,
        "loc" to u.lat?.let { mapOf("lat" to u.lat, "lon" to u.lon) }, "hp" to 100, "maxhp" to 100, "score" to u.score)

    // ---------------------------------------------------------------- map

    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 6371000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun near(u: User, lat: Double, lon: Double) = u.lat != null && distance(u.lat!!, u.lon!!, lat, lon) <= reach

    /** What is within reach of the player or of the player's own and allied fortresses. */
    private fun vision(me: User): Map<String, Any> {
        val own = me.fortress
        val friends = if (own == null) listOf() else listOf(own) + own.allies
        fun seen(lat: Double, lon: Double) = near(me, lat, lon) || friends.any { distance(it.lat, it.lon, lat, lon) <= reach }
        return mapOf(
            "fortresses" to fortresses.values.filter { it in friends || seen(it.lat, it.lon) }.map { fortressJson(it) },
            "interests" to towers.filter { seen(it.lat, it.lon) }.map { towerJson(it) })
    }

    private fun tower(id: String) = towers.find { it.id == id } ?: fail(404, "not_found", "no such tower")

    private fun towerJson(t: Tower) = mapOf("id" to t.id, "game" to t.game, "loc" to mapOf("lat" to t.lat, "lon" to t.lon), "hp" to 100)

    // ---------------------------------------------------------------- inventories

    private fun inventoryJson(inv: Map<String, Int>, max: Int?) = mapOf(
        "size" to inv.values.sum(), "maxsize" to max,
        "items" to inv.filter { it.value > 0 }.map { mapOf("type" to it.key, "amount" to it.value) })

    private fun take(inv: MutableMap<String, Int>, type: String, amount: Int) {
        val have = inv[type] ?: 0
        if (have < amount) fail(400, "not_enough_items", "only $have $type")
        if (have == amount) inv.remove(type) else inv[type] = have - amount
    }

    private fun put(inv: MutableMap<String, Int>, type: String, amount: Int) {
        if (amount > 0) inv[type] = (inv[type] ?: 0) + amount
    }

    /** Puts into the player's inventory what fits of a reward, and gives back what was put. */
    private fun give(u: User, reward: Reward): Reward {
        val n = min(reward.amount, inventoryMax - u.inventory.values.sum()).coerceAtLeast(0)
        put(u.inventory, reward.type, n)
        u.score += n
        return Reward(reward.type, n)
    }

    /** To the own fortress: near it, or through its teleporter, which delivers amount * rate / 100. */
    private fun deposit(me: User, type: String, q: Map<String, String>): Reply {
        val amount = amount(q)
        val f = mine(me)
        if (q["fortress"] != f.id) fail(400, "not_your_fortress", "items go to the player's own fortress only")
        var delivered = amount
        if (q["use_teleporter"] == "true") {
            val level = level(f, "teleporter")
            if (level == 0) fail(400, "no_teleporter", "the fortress has no teleporter")
            delivered = amount * teleporterRates[min(level, teleporterRates.size) - 1] / 100
        } else if (!near(me, f.lat, f.lon)) fail(400, "too_far", "the fortress is out of reach")
        take(me.inventory, type, amount)
        put(f.inventory, type, delivered)
        return ok(inventoryJson(me.inventory, inventoryMax))
    }

    // ---------------------------------------------------------------- fortresses

    private fun mine(me: User) = me.fortress ?: fail(404, "no_fortress", "the player has no fortress")

    private fun createFortress(me: User, name: String): Reply {
        if (me.fortress != null) fail(400, "already_in_fortress", "the player already has a fortress")
        if (name.isEmpty()) fail(400, "invalid_name", "the name is empty")
        if (fortresses.values.any { it.name.equals(name, true) }) fail(400, "name_in_use", "this name is already used")
        if (me.lat == null) fail(400, "no_position", "the player's position is unknown")
        val f = Fortress(newId(), name, me.lat!!, me.lon!!, System.currentTimeMillis())
        fortresses[f.id] = f
        f.members.add(me); me.fortress = f
        return ok(fortressJson(f))
    }

    private fun join(me: User, id: String): Reply {
        val f = fortresses[id] ?: fail(404, "not_found", "no such fortress")
        if (me.fortress != null) fail(400, "already_in_fortress", "the player already has a fortress")
        if (f.members.size >= maxUsers(f)) fail(400, "fortress_full", "the fortress is full")
        f.members.add(me); me.fortress = f
        return ok(fortressJson(f))
    }

    private fun days(f: Fortress) = ((System.currentTimeMillis() - f.created) / 86_400_000L).toInt()
    private fun maxUsers(f: Fortress) = 5 * (1 + level(f, "dormitory"))
    private fun maxHp(f: Fortress) = 1000 + 500 * level(f, "wall")

    private fun fortressJson(f: Fortress) = mapOf(
        "id" to f.id, "name" to f.name, "loc" to mapOf("lat" to f.lat, "lon" to f.lon), "days" to days(f),
        "users" to f.members.size, "vision" to reach.toInt(), "alliesnb" to f.allies.size, "userslist" to f.members.map { it.id })

    private fun fortressDetail(f: Fortress) = mapOf(
        "id" to f.id, "name" to f.name, "users" to f.members.map { it.id }, "maxusers" to maxUsers(f),
        "hp" to maxHp(f), "maxhp" to maxHp(f), "days" to days(f),
        "polls" to polls.values.filter { it.fortress == f && isOpen(it) }.map { it.id },
        "allies" to f.allies.map { it.id },
        "toally" to polls.values.filter { it.fortress == f && it.question == "ally" && isOpen(it) }.map { it.target.id },
        "teleporterlevel" to level(f, "teleporter"))

    private fun messageJson(m: Message) = mapOf("id" to m.id, "user" to m.user.id, "username" to m.user.username, "time" to m.time, "content" to m.content)

    private fun notify(f: Fortress, type: String, parameter: String?) {
        for (u in f.members) u.notifs.add(Notif(newId(), type, now(), parameter))
    }

    // ---------------------------------------------------------------- buildings

    private val blueprints = listOf(
        Blueprint("sawmill", mapOf("wood" to 5, "stone" to 2), mapOf()),
        Blueprint("quarry", mapOf("wood" to 5, "stone" to 5), mapOf("sawmill" to 1)),
        Blueprint("mine", mapOf("wood" to 5, "stone" to 8), mapOf("quarry" to 1)),
        Blueprint("extractor", mapOf("stone" to 5, "coal" to 5, "thulium" to 2), mapOf("mine" to 1)),
        Blueprint("wall", mapOf("stone" to 10), mapOf()),
        Blueprint("turret", mapOf("stone" to 5, "coal" to 5), mapOf("wall" to 1)),
        Blueprint("shield", mapOf("hafnium" to 3, "gadolinium" to 3), mapOf("turret" to 1)),
        Blueprint("workshop", mapOf("wood" to 6, "coal" to 2), mapOf()),
        Blueprint("refinery", mapOf("coal" to 5, "lutecium" to 2), mapOf("workshop" to 1)),
        Blueprint("teleporter", mapOf("stone" to 4, "coal" to 4, "technetium" to 1), mapOf("workshop" to 1)),
        Blueprint("repair", mapOf("wood" to 5, "stone" to 5), mapOf()),
        Blueprint("storage", mapOf("wood" to 10), mapOf()),
        Blueprint("dormitory", mapOf("wood" to 6, "stone" to 4), mapOf()))
    private val maxLevel = 9

    /** The level of a building, once the builds whose end time has passed are counted. */
    private fun level(f: Fortress, name: String): Int {
        val end = f.ends[name]
        if (end != null && end * 1000 <= System.currentTimeMillis()) {
            f.levels[name] = (f.levels[name] ?: 0) + 1
            f.ends.remove(name); f.starts.remove(name)
        }
        return f.levels[name] ?: 0
    }

    /** Recipe and requirements are those of the next level: the base amounts times that level. */
    private fun buildingJson(f: Fortress, b: Blueprint): Map<String, Any?> {
        val next = level(f, b.name) + 1
        val more = next <= maxLevel
        return mapOf("name" to b.name, "level" to next - 1,
            "recipe" to if (more) b.recipe.map { mapOf("type" to it.key, "amount" to it.value * next) } else listOf(),
            "requirements" to if (more) b.needs.map { mapOf("name" to it.key, "level" to it.value * next) } else listOf(),
            "starttime" to f.starts[b.name], "endtime" to f.ends[b.name])
    }

    private fun build(f: Fortress, name: String): Reply {
        val b = blueprints.find { it.name == name } ?: fail(404, "not_found", "no such building")
        val next = level(f, name) + 1
        if (f.ends[name] != null) fail(400, "already_building", "$name is being built")
        if (next > maxLevel) fail(400, "max_level", "$name is at its highest level")
        for ((other, lv) in b.needs) if (level(f, other) < lv * next) fail(400, "requirements_not_met", "$other level ${lv * next} is needed")
        for ((type, n) in b.recipe) if ((f.inventory[type] ?: 0) < n * next) fail(400, "not_enough_items", "${n * next} $type are needed")
        for ((type, n) in b.recipe) take(f.inventory, type, n * next)
        if (buildSeconds <= 0) {
            f.levels[name] = next
        } else {
            f.starts[name] = now()
            f.ends[name] = (System.currentTimeMillis() + buildSeconds * 1000 + 999) / 1000
        }
        return ok(buildingJson(f, b))
    }

    // ---------------------------------------------------------------- polls

    private fun isOpen(p: Poll): Boolean {
        if (p.open && now() >= p.closetime) p.open = false
        return p.open
    }

    private fun myPoll(me: User, id: String): Poll {
        val p = polls[id]
        if (p == null || p.fortress != me.fortress) fail(404, "not_found", "no such poll")
        return p
    }

    private fun openPoll(me: User, question: String, id: String): Reply {
        val f = mine(me)
        val target = fortresses[id] ?: fail(404, "not_found", "no such fortress")
        if (target == f) fail(400, "same_fortress", "a fortress cannot $question itself")
        if (question == "ally" && target in f.allies) fail(400, "already_allies", "the fortresses are already allies")
        if (polls.values.any { it.fortress == f && it.target == target && it.question == question && isOpen(it) })
            fail(400, "poll_in_progress", "such a poll is already open")
        val p = Poll(newId(), f, question, target, now() + pollSeconds)
        polls[p.id] = p
        if (question == "ally") notify(f, "new_alliance_poll", target.name)
        return ok(pollJson(p, me))
    }

    private fun pollJson(p: Poll, me: User) = mapOf(
        "id" to p.id, "fortress" to p.fortress.id, "question" to p.question, "targetname" to p.target.name,
        "owninventory" to inventoryJson(p.fortress.inventory, null)["items"], "targetinventory" to inventoryJson(p.target.inventory, null)["items"],
        "yesvotes" to p.votes.values.count { it == "yes" }, "novotes" to p.votes.values.count { it == "no" },
        "closetime" to p.closetime, "alreadyvoted" to p.votes.containsKey(me.id))

    /** A yes-majority of the members closes the poll and makes the alliance or the pillage. */
    private fun vote(me: User, p: Poll, vote: String): Reply {
        if (!isOpen(p)) fail(400, "poll_closed", "the poll is closed")
        if (p.votes.containsKey(me.id)) fail(400, "already_voted", "the player has already voted")
        if (vote != "yes" && vote != "no") fail(400, "invalid_vote", "the vote is yes or no")
        p.votes[me.id] = vote
        val f = p.fortress
        val t = p.target
        if (p.votes.values.count { it == "yes" } * 2 > f.members.size) {
            p.open = false
            p.closetime = now()
            if (p.question == "ally") {
                f.allies.add(t); t.allies.add(f)
                notify(f, "new_alliance", t.name)
                notify(t, "new_alliance", f.name)
            } else {
                for ((type, n) in t.inventory.toList()) {
                    val part = n * pillagePercent / 100
                    if (part > 0) { take(t.inventory, type, part); put(f.inventory, type, part) }
                }
                val allied = t in f.allies
                notify(f, if (allied) "pillage_allied" else "pillage", t.name)
                notify(t, if (allied) "pillaged_by_ally" else "pillaged", f.name)
            }
        }
        return ok(pollJson(p, me))
    }

    // ---------------------------------------------------------------- minigames

    private val items = listOf("coal", "gadolinium", "hafnium", "lutecium", "neptunium", "promethium", "stone", "technetium", "thulium", "wood")

    /** Wood, stone and coal come four times as often as the other items. */
    private fun randomReward(): Reward {
        val pool = items + List(3) { listOf("wood", "stone", "coal") }.flatten()
        return Reward(pool[random.nextInt(pool.size)], 1 + random.nextInt(10))
    }

    /** The game under way, of the given kind when kind is not null. */
    private fun game(me: User, kind: String?): Game {
        val g = me.game
        if (g == null || (kind != null && g.tower.game != kind)) fail(404, "no_game", "no ${kind ?: "game"} under way")
        return g
    }

    private fun startGame(me: User, t: Tower): Reply {
        if (!near(me, t.lat, t.lon)) fail(400, "too_far", "the tower is out of reach")
        if (me.game != null) fail(400, "already_playing", "a game is already under way")
        val g = Game(t)
        if (t.game == "waves") {
            g.waves[0] = 30 + random.nextInt(71); g.waves[1] = 50 + random.nextInt(151)
            g.waves[2] = 30 + random.nextInt(71); g.waves[3] = 50 + random.nextInt(151)
            List(2) { randomReward() }.groupBy { it.type }.forEach { (type, rs) -> g.prizes.add(Reward(type, rs.sumOf { it.amount })) }
        } else {
            for (i in 0 until 24) {
                g.slabs[i] = 1 + random.nextInt(3)
                if (random.nextInt(3) == 0) g.hidden[i] = randomReward()
            }
        }
        me.game = g
        return ok(towerJson(t))
    }

    /** Ends the game under way; a scavenging game keeps what was found. */
    private fun endGame(me: User): List<Reward> {
        val g = me.game!!
        me.game = null
        return g.found.map { give(me, it) }.filter { it.amount > 0 }
    }

    private fun gridJson(g: Game) = mapOf("energy" to g.energy,
        "grid" to (0 until 4).map { c -> (0 until 6).map { r -> val i = c * 6 + r; g.shown[i]?.takeIf { g.slabs[i] == 0 } ?: g.slabs[i] } })

    /** remove: one slab off a cell (10 energy); move: one slab onto a lower neighbour (5 energy). */
    private fun dig(g: Game, q: Map<String, String>): Reply {
        val from = q["from"]?.toIntOrNull() ?: -1
        val to = q["to"]?.toIntOrNull() ?: -1
        if (from !in 0 until 24) fail(400, "invalid_parameters", "from is not a cell")
        if (g.slabs[from] == 0) fail(400, "no_slab", "the cell has no slab")
        when (q["type"]) {
            "remove" -> {
                if (g.energy < 10) fail(400, "no_energy", "not enough energy")
                g.energy -= 10
            }
            "move" -> {
                if (to !in 0 until 24 || abs(from / 6 - to / 6) + abs(from % 6 - to % 6) != 1) fail(400, "invalid_parameters", "to is not a neighbour")
                if (g.slabs[to] >= g.slabs[from]) fail(400, "invalid_move", "a slab only moves onto a lower cell")
                if (g.energy < 5) fail(400, "no_energy", "not enough energy")
                g.energy -= 5
                g.slabs[to]++
                g.shown[to] = null
            }
            else -> fail(400, "invalid_parameters", "type is remove or move")
        }
        g.slabs[from]--
        var reward: Reward? = null
        if (g.slabs[from] == 0 && g.hidden[from] != null) {
            reward = g.hidden[from]
            g.hidden[from] = null
            g.shown[from] = reward
            g.found.add(reward!!)
        }
        return ok(mapOf("grid" to gridJson(g), "reward" to reward))
    }

    companion object {
        private fun prop(name: String): String? = System.getProperty("zallazo.server.$name")

        /** Reads a towers file: a JSON array of {"id", "lat", "lon", "game"}. */
        fun loadTowers(file: File): List<Tower> = Gson().fromJson(file.readText(), Array<Tower>::class.java).toList()

        /**
         * Starts a server on host:port (port 0 takes a free one). Each setting defaults to the
         * system property zallazo.server.<name>, then to the value written here.
         */
        fun start(
            port: Int = prop("port")?.toInt() ?: 0,
            towers: List<Tower> = loadTowers(File(prop("towers") ?: "stubs/server/towers.json")),
            reach: Double = prop("reach")?.toDouble() ?: 100.0,
            buildSeconds: Long = prop("buildSeconds")?.toLong() ?: 5,
            pollSeconds: Long = prop("pollSeconds")?.toLong() ?: 86400,
            inventoryMax: Int = prop("inventoryMax")?.toInt() ?: 100,
            teleporterRates: List<Int> = (prop("teleporterRates") ?: "50,55,60,65,70,75,80,90,100").split(',').map { it.trim().toInt() },
            pillagePercent: Int = prop("pillagePercent")?.toInt() ?: 25,
            seed: Long? = prop("seed")?.toLong(),
            host: String = prop("host") ?: "127.0.0.1",
            version: String = prop("version") ?: "1.0.0",
            android: String? = prop("android")
        ): GameServer {
            val http = HttpServer.create(InetSocketAddress(host, port), 0)
            val server = GameServer(http, towers, reach, buildSeconds, pollSeconds, inventoryMax, teleporterRates,
                pillagePercent, if (seed == null) Random() else Random(seed), version, android)
            server.maintenance = prop("maintenance") == "true"
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }

        /** Runs the server alone. Arguments name=value (or --name=value) set the zallazo.server.* properties. */
        @JvmStatic
        fun main(args: Array<String>) {
            for (a in args) {
                val kv = a.removePrefix("--").split('=', limit = 2)
                System.setProperty("zallazo.server.${kv[0]}", kv.getOrElse(1) { "true" })
            }
            val server = start()
            println("Game server stand-in listening on ${server.url} with ${server.towers.size} towers")
        }
    }
}
