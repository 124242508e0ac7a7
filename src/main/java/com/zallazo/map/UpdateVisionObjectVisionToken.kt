package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectVision

//****************************************************************************  from inline fun <reified T> String.fromJson(): T function ******************************************************************************
class UpdateVisionObjectVisionToken : TypeToken<ObjectVision>()
