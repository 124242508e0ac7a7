/*
 * Subclassing TypeToken keeps ObjectError as a type argument Gson reads.
 */
package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectError

class UserInfoErrorToken : TypeToken<ObjectError>()
