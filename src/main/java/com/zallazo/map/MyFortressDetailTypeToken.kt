/*
 * A TypeToken subclass whose generic supertype lets Gson read JSON as ObjectFortressDetail.
 */
package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectFortressDetail

internal class MyFortressDetailTypeToken: TypeToken<ObjectFortressDetail>()
{

}
