package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectBuildings

/**
 * This class serves the doInBackground method of FortressGetBuildingClass. It basically binds the JSON response data
 * to a list of ObjectBuildings.
 */
class FortressGetBuildingBuildingsToken : TypeToken<List<out ObjectBuildings>>()
