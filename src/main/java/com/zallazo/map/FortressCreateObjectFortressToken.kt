package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectFortress

/**
 * This class serves the doInBackground method of FortressCreateClass. It basically binds the JSON response data to
 * the ObjectFortress class.
 */
class FortressCreateObjectFortressToken : TypeToken<ObjectFortress>()
