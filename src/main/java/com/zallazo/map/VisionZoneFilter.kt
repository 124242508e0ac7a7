/*
 * Map-entry predicate that keeps only fortresses whose Type is ALLIED or OWNER and drops every
 * other type.
 */
package com.zallazo.map

import com.zallazo.fortress.utils.FortressInfo
import com.zallazo.map.utils.FortressMapInfo

object VisionZoneFilter : (Map.Entry<String, FortressInfo>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, FortressInfo>): Boolean {
        return entry.value.Type == FortressMapInfo.Type.ALLIED || entry.value.Type == FortressMapInfo.Type.OWNER
    }

}
