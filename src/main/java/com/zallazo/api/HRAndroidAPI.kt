/*
 * Builds HttpURLConnection objects for a REST game server and returns them to callers without
 * reading the response. Each nested object groups endpoint wrappers that only choose a path, an
 * HTTP verb, optional query and form-body maps, and whether to send the bearer token; they then
 * delegate to craftRequest. craftRequest checks connectivity through isOnline, logs the path with
 * the token masked and appends a URL-encoded query string. It then sets the user agent, the method
 * and the Authorization header, and writes a form-encoded body when one is given. Callers get null
 * when offline or when an IOException occurs. Authenticated calls read Token.token at request
 * time, so it has to hold the session token before they run.
 */
package com.zallazo.api

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset


/**
 * Holds the ConnectivityManager fetched from the most recently passed Context and the last
 * connectivity result; both are process-wide because this is a singleton object.
 */
@SuppressLint("StaticFieldLeak")
object HRAndroidAPI {
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Last value computed by isOnline, returned again when the connectivity check throws; it
     * starts as false, so a failure on the first call reports offline.
     */
    private var connected = false
    /**
     * Prefix for every request URL, read inside craftRequest on each call, so reassigning it
     * redirects all later requests.
     */
    var BASE_URL = "https://api.zallazo.com"


    /**
     * Sends no token, so it can be called before any login.
     */
    object Version {
        fun getVersion(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/version",null,null,"GET",false)
        }
    }

    object Constants {
        fun getTeleporterStats(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/constants/teleporter-stats", null, null, "GET", false)
        }
    }


    object Tokens {
        /**
         * Sends the credentials as a form body such as email=a%40b.c&password=x, with no
         * Authorization header.
         */
        fun loginUser(context: Context,  email: String, password: String): HttpURLConnection? {
            val parameters = linkedMapOf<String,Any>("email" to email,
                "password" to  password)
            return HRAndroidAPI.craftRequest(context, "/tokens", null, parameters, "POST", false)
        }

        /**
         * The token travels in the path rather than in a header, which is why craftRequest masks
         * it before logging the URL.
         */
        fun logoutUser(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/tokens/${Token.token}", null, null, "DELETE", false)
        }
    }


    /**
     * Every wrapper here except putUser sends the bearer token.
     */
    object User {
        fun putUser(context: Context,  username: String,email:String,password:String ): HttpURLConnection? {
            val parameters = linkedMapOf<String,Any>("username" to username,
                "email" to email,
                "password" to password)
            return HRAndroidAPI.craftRequest(context, "/users", null, parameters, "POST", false)
        }

        fun deleteMyself(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/users/me", null, null, "DELETE", true)
        }

        fun getMyselfDetail(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/users/me/detail", null, null, "GET", true)
        }

        fun leaveFortress(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/users/me/fortress-membership", null, null, "DELETE", true)
        }

        fun joinFortress(context: Context, id: String): HttpURLConnection? {
            val parameters = linkedMapOf<String,Any>("id" to id)
            return HRAndroidAPI.craftRequest(context, "/users/me/fortress-membership", null, parameters, "PUT", true)
        }

        /**
         * Splits the arguments between URL and body: amount goes in the query, e.g. ?amount=3,
         * while fortress and use_teleporter go in the form body, where the Boolean is sent as the
         * text true or false.
         */
        fun depositItem(context: Context, type: String, amount:Int,fortress:String,use_teleporter:Boolean): HttpURLConnection? {
            val queryParameters = linkedMapOf<String,Any>("amount" to amount)
            val parameters = linkedMapOf<String,Any>("fortress" to fortress, "use_teleporter" to use_teleporter)
            return HRAndroidAPI.craftRequest(context, "/users/me/inventory/${type}", queryParameters, parameters, "PATCH", true)
        }

        /**
         * The map is passed in the query slot, so amount travels in the URL of the DELETE and no
         * body is written.
         */
        fun deleteItemInventory(context: Context, type: String,amount:Int): HttpURLConnection? {
            val parameters = linkedMapOf<String,Any>("amount" to amount)
            return HRAndroidAPI.craftRequest(context, "/users/me/inventory/${type}", parameters, null, "DELETE", true)
        }

        fun getMyInventory(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/users/me/inventory", null, null, "GET", true)
        }

        fun getPlayerWithID(context: Context, id: String): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/users/$id", null, null, "GET", true)
        }

        fun updatePosition(context: Context, lat: Double, lon: Double): HttpURLConnection? {
            val parameters = linkedMapOf<String,Any>("lat" to lat, "lon" to lon)
            return HRAndroidAPI.craftRequest(context, "/users/me/position", null, parameters, "PUT", true)
        }

        fun getVision(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/users/me/vision", null, null, "GET", true)
        }

        /**
         * since is passed as a query parameter, so a value of 1700 becomes ?since=1700 and no body
         * is written.
         */
        fun getNotifications(context: Context, since: Long): HttpURLConnection? {
            val parameters = linkedMapOf<String,Any>("since" to since)
            return HRAndroidAPI.craftRequest(context, "/users/me/notifications", parameters, null, "GET", true)
        }

    }

    /**
     * All wrappers here send the bearer token; the mine paths carry no fortress id in the URL.
     */
    object Fortress {
        fun getFortressWithID(context: Context,id:String): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/fortresses/$id", null, null, "GET", true)
        }

        fun putFortress(context: Context, name:String): HttpURLConnection? {
            val parameters = linkedMapOf<String,Any>("name" to name)
            return HRAndroidAPI.craftRequest(context, "/fortresses", null, parameters, "POST", true)
        }

        fun getMyFortressDetail(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/fortresses/mine/detail", null, null, "GET", true)
        }

        fun askAlliance(context: Context, id:String): HttpURLConnection? {
            val parameters = linkedMapOf<String,Any>("id" to id)
            return HRAndroidAPI.craftRequest(context, "/fortresses/mine/ally", null, parameters, "POST", true)
        }

        fun askPillage(context: Context, id:String): HttpURLConnection? {
            val parameters = linkedMapOf<String,Any>("id" to id)
            return HRAndroidAPI.craftRequest(context, "/fortresses/mine/pillage", null, parameters, "POST", true)
        }

        fun getMyFortressInventory(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/fortresses/mine/inventory", null, null, "GET", true)
        }

        fun getMyFortressBuildings(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/fortresses/mine/buildings", null, null, "GET", true)
        }

        /**
         * Sends no body or query; the building type is carried only in the path, and the request
         * goes out as POST with the PATCH override header.
         */
        fun upgradeFortressBuildings(context: Context, type:String): HttpURLConnection? {

            return HRAndroidAPI.craftRequest(context, "/fortresses/mine/buildings/$type", null, null, "PATCH", true)
        }

        fun getMyFortressChat(context: Context): HttpURLConnection? {

            return HRAndroidAPI.craftRequest(context, "/fortresses/mine/chat", null, null, "GET", true)
        }

        fun sendMyFortressChat(context: Context,content:String): HttpURLConnection? {
            val parameters = linkedMapOf<String,Any>("content" to content)
            return HRAndroidAPI.craftRequest(context, "/fortresses/mine/chat", null, parameters, "POST", true)
        }

    }

    object Interest {
        fun getInterest(context: Context,id: String): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/interests/$id", null, null, "GET", true)
        }
        fun patchInterest(context: Context,id: String): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/interests/$id", null, null, "PATCH", true)
        }
    }

    object Radiowave {
        fun getRadiowave(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/waves", null, null, "GET", true)
        }
        fun deleteRadiowave(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/waves", null, null, "DELETE", true)
        }
        fun patchRadiowave(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/waves", null, null, "PATCH", true)
        }
    }

    object Minigame {
        fun getMinigame(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/minigame", null, null, "GET", true)
        }
        fun deleteMinigame(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/minigame", null, null, "DELETE", true)
        }
    }

    object Scavenging{

        fun getScavenging(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/scavenging", null, null, "GET", true)
        }

        /**
         * type, from and to go in the form body as text, e.g. type=x&from=1&to=4.
         */
        fun patchScavenging(context: Context,type: String, from: Int, to: Int ): HttpURLConnection? {
            val parameters = linkedMapOf<String,Any>("type" to type, "from" to from, "to" to to)
            return HRAndroidAPI.craftRequest(context, "/scavenging", null, parameters, "PATCH", true)

        }

        fun deleteScavenging(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/scavenging", null, null, "DELETE", true)
        }

    }

    object Poll{

        fun getPollList(context: Context): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/polls", null, null, "GET", true)
        }

        fun getPoll(context: Context,id: String): HttpURLConnection? {
            return HRAndroidAPI.craftRequest(context, "/polls/$id", null, null, "GET", true)
        }

        /**
         * vote goes in the form body of a POST that carries the PATCH override header.
         */
        fun patchPoll(context: Context,id: String, vote: String): HttpURLConnection? {
            val parameters = linkedMapOf<String,Any>("vote" to vote)
            return HRAndroidAPI.craftRequest(context, "/polls/$id", null, parameters, "PATCH", true)
        }

    }




    /**
     * Asks the platform ConnectivityManager for the active network and counts the device as online
     * only when one exists and reports itself both available and connected. If anything throws,
     * the connected value from the previous call is returned unchanged.
     */
    private fun isOnline(context: Context): Boolean {
        try {
            connectivityManager = context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager
            val networkInfo = connectivityManager!!.activeNetworkInfo
            // activeNetworkInfo is null when there is no active network, which short-circuits the
            // result to false.
            connected = networkInfo != null && networkInfo.isAvailable && networkInfo.isConnected

            return connected

        } catch (e: java.lang.Exception) {
            println("CheckConnectivity Exception: ${e.message}")
            Log.v("connectivity", e.toString())
        }
        return connected
    }

    /**
     * Assembles a connection and configures it without reading its response. Every call runs
     * isOnline first, and an offline result returns null. When a body map is given, the returned
     * connection already has its headers sent and its body written, so the caller only reads the
     * status and the response stream.
     */
    private fun craftRequest(
        context: Context,
        url: String,
        queryParams: Map<String, Any>?,
        requestBodyParams: Map<String, Any>?,
        method: String,
        useToken: Boolean
    ): HttpURLConnection? {
        // Mask the session token if it is part of the path
        val currentToken = Token.token
        // Replaces every occurrence of the current token in the path with asterisks before
        // logging; when no token is stored, the path is logged as it is.
        Log.d(TAG,BASE_URL + if (currentToken.isNullOrEmpty()) url else url.replace(currentToken, "***"))

        if (isOnline(context)) {
            try {
                var queryString = ""

                // Builds the query by hand: {amount=3, x=a b} becomes ?amount=3&x=a+b, since
                // URLEncoder turns spaces into plus signs; an empty map yields just a trailing ?.
                if (queryParams != null) {
                    queryString += "?"

                    for ((name, value) in queryParams) {
                        if (!queryString.endsWith("?")) {
                            queryString += "&"
                        }
                        queryString += "${URLEncoder.encode(
                            name,
                            "UTF-8"
                        )}=${URLEncoder.encode(value.toString(), "UTF-8")}"

                    }
                }


                // url is concatenated straight onto BASE_URL, so each wrapper path begins with a
                // slash.
                val urlObj = URL(BASE_URL + url + queryString)
                val conn = urlObj.openConnection() as HttpURLConnection
                val pInfo = context.packageManager.getPackageInfo(
                    "com.zallazo",
                    0
                )
                // For example, this sends "com.zallazo/42 " followed by the system http.agent
                // string.
                conn.setRequestProperty(
                    "User-agent",
                    "${pInfo.packageName}/${pInfo.versionCode} ${System.getProperty("http.agent")}"
                )

                // PATCH is sent as POST with a method-override header
                if (method == "PATCH") {
                    // HttpURLConnection.setRequestMethod rejects PATCH with a ProtocolException,
                    // so PATCH routes depend on the server reading X-HTTP-Method-Override.
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
                    Log.d(TAG,"PATCH")
                } else {
                    conn.requestMethod = method
                    Log.d(TAG,method)
                }
                // Token.token is read at this moment, so a token stored after this call affects
                // only later requests.
                if (useToken){
                    conn.setRequestProperty("Authorization", "Bearer ${Token.token}")
                }

                // Form-encodes the body in map insertion order, which linkedMapOf preserves, so
                // updatePosition sends lat=1.5&lon=2.0.
                if (requestBodyParams != null) {
                    val paramsString = StringBuilder()

                    for ((name, value) in requestBodyParams) {
                        if (paramsString.isNotEmpty()) {
                            paramsString.append('&');
                        }
                        paramsString.append(URLEncoder.encode(name, "UTF-8"))
                        paramsString.append('=')
                        paramsString.append(URLEncoder.encode(value.toString(), "UTF-8"));
                    }

                    val bytes: ByteArray = paramsString.toString().toByteArray(Charset.forName("UTF-8"))
                    // Only the field names are logged, values may hold credentials
                    Log.d(TAG,requestBodyParams.keys.joinToString("&"))
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    // After URL encoding every character is ASCII, so the byte count equals the
                    // string length; email=a%40b.c&password=x gives 24.
                    conn.setRequestProperty("Content-Length", bytes.size.toString())
                    // getOutputStream throws unless doOutput is set first.
                    conn.doOutput = true

                    // Requesting outputStream opens the connection and sends the headers, so every
                    // setRequestProperty call has to come before this line.
                    conn.outputStream.write(bytes);
                }
                return conn
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Log tag holding the simple class name; it is declared last but read only inside methods, and
     * object initialization finishes before any method call.
     */
    private var TAG:String = HRAndroidAPI::class.java.simpleName

}
