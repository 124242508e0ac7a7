package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectError

/**
 * This class serves the doInBackground method of AccessPointOfInterest. It basically binds the JSON response data to
 * the ObjectError class.
 */
class AccessPointOfInterestErrorToken : TypeToken<ObjectError>()
