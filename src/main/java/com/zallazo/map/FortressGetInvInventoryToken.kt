/*
 * Captures ObjectInventory as a Gson type through TypeToken's generic superclass signature.
 */
package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectInventory

internal class FortressGetInvInventoryToken: TypeToken<ObjectInventory>()
