/*
 * Subclassing TypeToken captures the nested ObjectScavenging.GridScavenging type for Gson
 * reflection.
 */
package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectScavenging

class GetScavengingGridScavengingToken: TypeToken<ObjectScavenging.GridScavenging>()
