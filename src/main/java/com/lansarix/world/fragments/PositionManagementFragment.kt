/*
 * Fills in SimpleNameManagementFragment for positions: rows show positname, and update and delete
 * pass the item's positid to the matching RetrofitClient calls with the token the base class
 * supplies.
 */
package com.lansarix.world.fragments

import com.lansarix.world.R
import com.lansarix.world.network.RetrofitClient
import com.lansarix.world.network.model.PositionItem

/** 职务管理 */
class PositionManagementFragment : SimpleNameManagementFragment<PositionItem>() {
    /**
     * The layout must hold rv_positions plus the iv_back and iv_add views the base class looks up.
     */
    override val layoutId = R.layout.fragment_position_management
    override val listId = R.id.rv_positions
    override val label = "职务"

    override fun nameOf(item: PositionItem) = item.positname
    override suspend fun load(token: String) = RetrofitClient.instance.getPositions(token)
    override suspend fun add(token: String, name: String) = RetrofitClient.instance.addPosition(token, name)
    override suspend fun update(token: String, item: PositionItem, name: String) =
        RetrofitClient.instance.updatePosition(token, item.positid, name)
    override suspend fun delete(token: String, item: PositionItem) =
        RetrofitClient.instance.deletePosition(token, item.positid)
}
