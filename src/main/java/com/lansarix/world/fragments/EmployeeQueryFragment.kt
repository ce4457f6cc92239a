/*
 * Employee search form that collects number, name, status and department filters and hands them to
 * EmployeeManagementFragment. onCreateView binds the views, refills the form from the arguments
 * written by newInstance, and starts loadDepts, which fills allDepts in the background. Tapping
 * the department label builds a tree from allDepts, flattens it depth-first into an indented list
 * and shows it in a dialog. Row clicks in that dialog update selDeptid and selDeptname.
 * performQuery then reads the form plus that shared department state and swaps in the result
 * fragment.
 */
package com.lansarix.world.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lansarix.world.R
import com.lansarix.world.network.RetrofitClient
import com.lansarix.world.network.model.DepartmentItem
import com.lansarix.world.utils.authToken

import kotlinx.coroutines.launch

class EmployeeQueryFragment : Fragment() {

    private lateinit var etEmpno: EditText
    private lateinit var etEmpname: EditText
    private lateinit var spinnerStatus: Spinner
    private lateinit var tvDept: TextView
    private lateinit var btnReset: Button
    private lateinit var btnQuery: Button

    /**
     * Id of the chosen department; 0 matches the synthetic root node that showDeptTreePicker
     * creates, and is the value reset restores.
     */
    private var selDeptid: Int = 0
    var selDeptname: String = "根（顶级）"
    /**
     * Filled asynchronously by loadDepts; it stays empty until the request finishes, or for good
     * if it fails, and while empty the picker cannot open.
     */
    private var allDepts: List<DepartmentItem> = emptyList()

    /**
     * Spinner positions 0, 1 and 2 map to status codes -1, 1 and 0 in both onCreateView and
     * performQuery.
     */
    private val statusOptions = listOf("全部", "正常", "停用")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_employee_query, container, false)

        etEmpno = view.findViewById(R.id.et_empno)
        etEmpname = view.findViewById(R.id.et_empname)
        spinnerStatus = view.findViewById(R.id.spinner_status)
        tvDept = view.findViewById(R.id.tv_dept)
        btnReset = view.findViewById(R.id.btn_reset)
        btnQuery = view.findViewById(R.id.btn_query)

        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, statusOptions)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerStatus.adapter = adapter

        // Arguments exist only when the fragment was built by newInstance; without them the form
        // keeps its defaults.
        arguments?.let { args ->
            etEmpno.setText(args.getString(ARG_EMPNO, ""))
            etEmpname.setText(args.getString(ARG_EMPNAME, ""))
            spinnerStatus.setSelection(
                when (args.getInt(ARG_STATUS, -1)) {
                    1 -> 1
                    0 -> 2
                    else -> 0
                }
            )
            selDeptid = args.getInt(ARG_DEPTID, 0)
            // getString can return null for a key stored as null, so the elvis falls back to the
            // root label.
            selDeptname = args.getString(ARG_DEPTNAME, "根（顶级）") ?: "根（顶级）"
            tvDept.text = selDeptname
        }

        // Started after the arguments are applied; the request runs in lifecycleScope, so it is
        // cancelled if the fragment is destroyed.
        loadDepts()

        tvDept.setOnClickListener {
            // Stops the picker from opening while loading is still pending or after it failed.
            if (allDepts.isEmpty()) {
                Toast.makeText(context, "部门列表为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showDeptTreePicker()
        }

        // Returns every filter to the same defaults that a fragment without arguments starts with.
        btnReset.setOnClickListener {
            etEmpno.setText("")
            etEmpname.setText("")
            spinnerStatus.setSelection(0)
            selDeptid = 0
            selDeptname = "根（顶级）"
            tvDept.text = selDeptname
        }

        btnQuery.setOnClickListener {
            performQuery()
        }

        return view
    }

    private fun loadDepts() {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getDepartments(authToken(requireContext()))
                // A null body or null data is treated as no departments rather than as an error.
                allDepts = response.body()?.data ?: emptyList()
            } catch (e: Exception) {
                // Any exception, including a network failure, leaves allDepts unchanged and only
                // shows a toast.
                Toast.makeText(context, "加载部门失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun performQuery() {
        val empno = etEmpno.text.toString().trim()
        val empname = etEmpname.text.toString().trim()
        // Inverse of the mapping in onCreateView: position 1 gives 1, position 2 gives 0, and
        // anything else gives -1.
        val status = when (spinnerStatus.selectedItemPosition) {
            1 -> 1
            2 -> 0
            else -> -1
        }

        // The transaction calls replace without addToBackStack, so it records no back-stack entry.
        parentFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_container,
                EmployeeManagementFragment.newInstanceWithFilter(
                    empno,
                    empname,
                    status,
                    selDeptid,
                    selDeptname
                )
            )
            .commit()
    }

    private fun showDeptTreePicker() {
        // Synthetic root with id 0 and parent -1; its id and label equal the reset defaults, so
        // selecting it restores those values.
        val rootNode = DeptPickNode(0, -1, "根（顶级）", 0)

        // Build the tree by attaching every department to its parent node
        val nodeMap = mutableMapOf<Int, DeptPickNode>()
        nodeMap[0] = rootNode
        // Every node starts at level 0; the real depths are assigned later by flattenDeptTree.
        allDepts.forEach { dept ->
            nodeMap[dept.deptid] = DeptPickNode(dept.deptid, dept.parentid, dept.deptname, 0)
        }
        nodeMap.values.forEach { node ->
            if (node.deptid != 0) {
                // A department whose parentid has no node in the map is never attached, so it and
                // its descendants are left out of the picker.
                nodeMap[node.parentid]?.children?.add(node)
            }
        }

        val flatList = mutableListOf<DeptPickNode>()
        flatList.add(rootNode)
        // The root is added by hand because flattenDeptTree appends only children, giving e.g.
        // root (level 0), then a top department (1), then its child (2).
        flattenDeptTree(flatList, rootNode, 0)

        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_department_tree_picker, null)
        val rv = dialogView.findViewById<RecyclerView>(R.id.rv_dept_picker)
        rv.layoutManager = LinearLayoutManager(requireContext())

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setNegativeButton("取消", null)
            .create()

        // Anonymous adapter over flatList; each row reads and writes the fragment's selection
        // fields directly.
        rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            inner class VH(view: View) : RecyclerView.ViewHolder(view) {
                val tvName: TextView = view.findViewById(R.id.tv_name)
                val ivSelected: ImageView = view.findViewById(R.id.iv_selected)
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_department_tree_picker, parent, false)
                return VH(view)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val vh = holder as VH
                val node = flatList[position]

                // Indent grows 20dp per level on a 16dp base, e.g. level 2 gives 56dp, which is
                // 112px at density 2.0.
                val paddingDp = 16 + node.level * 20
                val scale = vh.itemView.resources.displayMetrics.density
                val paddingLeftPx = (paddingDp * scale).toInt()
                vh.itemView.setPadding(
                    paddingLeftPx,
                    vh.itemView.paddingTop,
                    vh.itemView.paddingEnd,
                    vh.itemView.paddingBottom
                )

                vh.tvName.text = node.deptname
                // The check mark shows on the row whose id equals the current selection, including
                // the root when selDeptid is 0.
                vh.ivSelected.visibility = if (node.deptid == selDeptid) View.VISIBLE else View.GONE

                // Picking a row updates both the stored selection and the label before closing the
                // dialog.
                vh.itemView.setOnClickListener {
                    selDeptid = node.deptid
                    selDeptname = node.deptname
                    tvDept.text = node.deptname
                    dialog.dismiss()
                }
            }

            override fun getItemCount(): Int = flatList.size
        }

        dialog.show()
        // Sized after show() to 85% of the screen width and 70% of its height; e.g. a 1080x2400
        // screen gives 918x1680 px.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.85).toInt(),
            (resources.displayMetrics.heightPixels * 0.7).toInt()
        )
    }

    // Depth-first walk that appends each child with its indentation level
    private fun flattenDeptTree(
        flatList: MutableList<DeptPickNode>,
        node: DeptPickNode,
        depth: Int
    ) {
        // Children come in insertion order, which follows allDepts because mutableMapOf keeps
        // insertion order; copy sets each entry's level while sharing the original children list.
        node.children.forEach { child ->
            flatList.add(child.copy(level = depth + 1))
            flattenDeptTree(flatList, child, depth + 1)
        }
    }

    companion object {
        private const val ARG_EMPNO = "empno"
        private const val ARG_EMPNAME = "empname"
        private const val ARG_STATUS = "status"
        private const val ARG_DEPTID = "deptid"
        private const val ARG_DEPTNAME = "deptname"

        /**
         * Stores every filter in the arguments bundle so onCreateView can refill the form; status
         * uses the same -1, 1 and 0 codes as performQuery.
         */
        fun newInstance(
            empno: String,
            empname: String,
            status: Int,
            deptid: Int,
            deptname: String
        ): EmployeeQueryFragment {
            val fragment = EmployeeQueryFragment()
            val args = Bundle().apply {
                putString(ARG_EMPNO, empno)
                putString(ARG_EMPNAME, empname)
                putInt(ARG_STATUS, status)
                putInt(ARG_DEPTID, deptid)
                putString(ARG_DEPTNAME, deptname)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
