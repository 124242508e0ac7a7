/*
 * Supplies ObjectError as a reflective Gson type through this TypeToken subclass.
 */
package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectError

internal class GetChatErrorToken : TypeToken<ObjectError>()
