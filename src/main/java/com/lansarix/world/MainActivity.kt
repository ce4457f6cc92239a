/*
 * Hosts the three tabs of the bottom navigation bar, swapping ServiceFragment, MessageFragment or
 * ProfileFragment into fragment_container on each selection.
 */
package com.lansarix.world

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lansarix.world.fragments.MessageFragment
import com.lansarix.world.fragments.ProfileFragment
import com.lansarix.world.fragments.ServiceFragment

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Returning true marks the tapped item as selected; an id outside the three tabs returns
        // false and leaves the selection as it was.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_service -> showFragment(ServiceFragment())
                R.id.navigation_message -> showFragment(MessageFragment())
                R.id.navigation_profile -> showFragment(ProfileFragment())
                else -> return@setOnItemSelectedListener false
            }
            true
        }

        // 默认显示服务页
        if (savedInstanceState == null) {
            showFragment(ServiceFragment())
        }
    }

    private fun showFragment(fragment: Fragment) {
        // Each call shows a new fragment instance and adds no back-stack entry.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }
}
