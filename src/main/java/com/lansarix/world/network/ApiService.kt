/*
 * Merges the auth, department, position, identity and employee endpoint interfaces into one type
 * that a single Retrofit proxy implements.
 */
package com.lansarix.world.network

import com.lansarix.world.network.api.AuthApi
import com.lansarix.world.network.api.DepartmentApi
import com.lansarix.world.network.api.EmployeeApi
import com.lansarix.world.network.api.IdentityApi
import com.lansarix.world.network.api.PositionApi

interface ApiService :
    AuthApi,
    DepartmentApi,
    PositionApi,
    IdentityApi,
    EmployeeApi
