/*
 * Captures ObjectPollList for Gson, because the subclass keeps its type argument at runtime.
 */
package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectPollList

internal class FortressGetVotePollListToken: TypeToken<ObjectPollList>()
