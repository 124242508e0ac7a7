package com.zallazo.user

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectError

// Keeps the generic type so Gson can deserialize an ObjectError.
class UserLoginErrorTypeToken : TypeToken<ObjectError>() {}
