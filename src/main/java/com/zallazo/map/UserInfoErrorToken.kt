package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectError

//****************************************************************************  from inline fun <reified T> String.fromJson(): T function ******************************************************************************
class UserInfoErrorToken : TypeToken<ObjectError>()
