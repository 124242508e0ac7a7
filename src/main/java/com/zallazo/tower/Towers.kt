/*
 * Keeps one process-wide map of TowersInfo entries keyed by their id, shared by every caller;
 * adding a tower whose id is already present replaces the earlier entry.
 */
package com.zallazo.tower

object Towers {

            var towersMap : MutableMap<String, TowersInfo> = mutableMapOf()

            fun addTower(towerToAdd : TowersInfo)
            {
                                            towersMap[towerToAdd.id] = towerToAdd
            }

            fun removeTower(towerToRemove: TowersInfo)
            {
                towersMap.remove(towerToRemove.id)
            }

            fun removeAll()
            {
                towersMap.clear()
            }

            fun getTower(key: String) : TowersInfo?
            {
                        return towersMap[key]
            }

            /**
             * A null newInfo leaves the map unchanged, and the given key is used as is, so it need
             * not match newInfo.id.
             */
            fun updateTower(key: String, newInfo: TowersInfo?)
            {
                if(newInfo != null)
                               towersMap[key] = newInfo
            }

}
