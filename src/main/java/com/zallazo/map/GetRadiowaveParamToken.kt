/*
 * Captures the nested ObjectRadiowave.ParamRadiowave type for Gson deserialization.
 */
package com.zallazo.map

import com.google.gson.reflect.TypeToken
import com.zallazo.api.jsonobject.ObjectRadiowave

internal class GetRadiowaveParamToken : TypeToken<ObjectRadiowave.ParamRadiowave>()
