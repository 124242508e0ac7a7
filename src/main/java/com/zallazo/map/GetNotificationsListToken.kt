/*
 * Preserves List<ObjectNotif> past erasure, so Gson knows the type of each element.
 */
package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectNotif

internal class GetNotificationsListToken : TypeToken<List<ObjectNotif>>()
