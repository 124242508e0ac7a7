/*
 * Subclassing Gson's TypeToken records ObjectError as a retrievable reflected type.
 */
package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectError

class JoinFortressErrorToken:TypeToken<ObjectError>(){}
