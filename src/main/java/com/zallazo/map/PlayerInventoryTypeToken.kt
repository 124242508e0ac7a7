/*
 * Records ObjectInventory as a TypeToken type argument, the form Gson needs to deserialize JSON
 * into it.
 */
package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectInventory

internal class PlayerInventoryTypeToken: TypeToken<ObjectInventory>()
{

}
