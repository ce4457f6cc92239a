/*
 * Fills in SimpleNameManagementFragment for identities: rows show identname, and update and delete
 * pass the item's identid to the matching RetrofitClient calls with the token the base class
 * supplies.
 */
package com.lansarix.world.fragments

import com.lansarix.world.R
import com.lansarix.world.network.RetrofitClient
import com.lansarix.world.network.model.IdentityItem

/** 身份管理 */
class IdentityManagementFragment : SimpleNameManagementFragment<IdentityItem>() {
    /**
     * The layout must hold rv_identities plus the iv_back and iv_add views the base class looks
     * up.
     */
    override val layoutId = R.layout.fragment_identity_management
    override val listId = R.id.rv_identities
    override val label = "身份"

    override fun nameOf(item: IdentityItem) = item.identname
    override suspend fun load(token: String) = RetrofitClient.instance.getIdentities(token)
    override suspend fun add(token: String, name: String) = RetrofitClient.instance.addIdentity(token, name)
    override suspend fun update(token: String, item: IdentityItem, name: String) =
        RetrofitClient.instance.updateIdentity(token, item.identid, name)
    override suspend fun delete(token: String, item: IdentityItem) =
        RetrofitClient.instance.deleteIdentity(token, item.identid)
}
