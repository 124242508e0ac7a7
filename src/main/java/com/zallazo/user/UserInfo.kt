package com.zallazo.user

import com.zallazo.map.utils.Notifs

import java.util.ArrayList
import java.util.HashMap

/**
 * Object that stores a user's information, including the inventory and
 * notifications.
 */
object UserInfo
{
    // Values stay null until assigned, so readers must null-check them.
    var username : String?  = null
    var id : String?  = null
    var score : Int?  = null
    var fortressID : String?  = null
    var email : String?  = null
    var hp : Int? = null
    var size : Int? = null
    var maxsize : Int? = null
    var maxhp : Int? = null
    // These two start empty rather than null.
    var inventory : HashMap<String, Int> = HashMap()
    var notifs : ArrayList<Notifs> = ArrayList()
}
