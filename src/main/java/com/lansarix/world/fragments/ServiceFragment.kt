/*
 * Presents four buttons, each opening a management screen by replacing the contents of
 * R.id.fragment_container with a new fragment instance. Every replacement is added to the parent
 * FragmentManager's back stack, so pressing Back returns to this menu.
 */
package com.lansarix.world.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.lansarix.world.R

class ServiceFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_service, container, false)

        // A new fragment instance is built on each tap rather than reused, and
        // addToBackStack(null) records the transaction as an unnamed back stack entry.
        view.findViewById<Button>(R.id.btn_department).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, DepartmentManagementFragment())
                .addToBackStack(null)
                .commit()
        }
        view.findViewById<Button>(R.id.btn_position).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, PositionManagementFragment())
                .addToBackStack(null)
                .commit()
        }
        view.findViewById<Button>(R.id.btn_identity).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, IdentityManagementFragment())
                .addToBackStack(null)
                .commit()
        }
        view.findViewById<Button>(R.id.btn_employee).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, EmployeeManagementFragment())
                .addToBackStack(null)
                .commit()
        }

        return view
    }
}
