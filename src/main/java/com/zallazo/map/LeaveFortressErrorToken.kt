/*
 * Subclassing TypeToken captures ObjectError as its type argument, letting Gson deserialize JSON
 * into that class.
 */
package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectError

internal class LeaveFortressErrorToken: TypeToken<ObjectError>()
{

}
