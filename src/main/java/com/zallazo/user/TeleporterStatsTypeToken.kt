package com.zallazo.user

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectTeleporterStats

// Keeps the generic type so Gson can deserialize an ObjectTeleporterStats.
class TeleporterStatsTypeToken : TypeToken<ObjectTeleporterStats>() {}
