package com.zallazo.user

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectVersion

// Keeps the generic type so Gson can deserialize an ObjectVersion.
class APIVersionTypeToken : TypeToken<ObjectVersion>() {}
