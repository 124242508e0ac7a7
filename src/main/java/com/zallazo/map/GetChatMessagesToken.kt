/*
 * Keeps the full ArrayList<ObjectMessage> type despite erasure, so Gson can build ObjectMessage
 * elements.
 */
package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectMessage
import java.util.ArrayList

internal class GetChatMessagesToken: TypeToken<ArrayList<ObjectMessage>>()
