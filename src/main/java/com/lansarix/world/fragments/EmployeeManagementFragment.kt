/*
 * Shows a paged, filterable list of employees loaded from the server through RetrofitClient, with
 * the nested EmployeeAdapter drawing the rows. The q-fields hold the filter and
 * currentPage/totalPage hold the paging state. Each change to them is followed by loadEmployees,
 * which reads them all and, on a code 200 response, redraws the rows, the page label and the
 * buttons. The add, edit and search actions replace this fragment in fragment_container on the
 * back stack, and onResume reloads the list when the user returns. A delete first asks for
 * confirmation, then calls the server and reloads.
 */
package com.lansarix.world.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lansarix.world.R
import com.lansarix.world.network.RetrofitClient
import com.lansarix.world.network.model.EmployeeListItem
import com.lansarix.world.utils.authToken
import kotlinx.coroutines.launch

/**
 * 用户管理：筛选条件栏 + 分页员工列表（支持新增、编辑、删除）
 */
class EmployeeManagementFragment : Fragment() {

    private var qEmpno = ""
    private var qEmpname = ""
    /**
     * A value of -1 means any status. updateFilterBar labels 1 as normal and any other
     * non-negative value as disabled.
     */
    private var qStatus = -1
    /**
     * A value of 0 means no department filter. Only values above 0 add a department part to the
     * filter bar, where qDeptname is used only as the label.
     */
    private var qDeptid = 0
    private var qDeptname = "根（顶级）"
    /**
     * The 1-based page sent with each request. totalPage is set only from the last successful
     * response and limits the next button.
     */
    private var currentPage = 1
    private var totalPage = 1

    private lateinit var llFilterBar: LinearLayout
    private lateinit var tvFilter: TextView
    private lateinit var tvClearFilter: TextView
    private lateinit var rvEmployees: RecyclerView
    private lateinit var btnPrev: Button
    private lateinit var btnNext: Button
    private lateinit var tvPageInfo: TextView
    private lateinit var adapter: EmployeeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are read once per fragment, overwriting the field defaults with the filter
        // passed to newInstanceWithFilter, so a filter cleared here stays cleared when the view is
        // rebuilt from the back stack.
        arguments?.let {
            qEmpno = it.getString(ARG_EMPNO, "") ?: ""
            qEmpname = it.getString(ARG_EMPNAME, "") ?: ""
            qStatus = it.getInt(ARG_STATUS, -1)
            qDeptid = it.getInt(ARG_DEPTID, 0)
            qDeptname = it.getString(ARG_DEPTNAME, "根（顶级）") ?: "根（顶级）"
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_employee_management, container, false)
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener { parentFragmentManager.popBackStack() }

        // Passes all five current filter values to EmployeeQueryFragment.newInstance.
        view.findViewById<ImageView>(R.id.iv_search).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, EmployeeQueryFragment.newInstance(qEmpno, qEmpname, qStatus, qDeptid, qDeptname))
                .addToBackStack(null).commit()
        }

        // A null id opens the edit screen for a new employee, while the row edit action passes the
        // row's empid.
        view.findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, EmployeeEditFragment.newInstance(null))
                .addToBackStack(null).commit()
        }

        llFilterBar = view.findViewById(R.id.ll_filter_bar)
        tvFilter = view.findViewById(R.id.tv_filter)
        tvClearFilter = view.findViewById(R.id.tv_clear_filter)
        tvClearFilter.setOnClickListener {
            // Resets to the same defaults as the field initialisers and returns to page 1, because
            // the old page number may not exist in the unfiltered result.
            qEmpno = ""; qEmpname = ""; qStatus = -1; qDeptid = 0; qDeptname = "根（顶级）"
            currentPage = 1
            updateFilterBar()
            loadEmployees()
        }

        rvEmployees = view.findViewById(R.id.rv_employees)
        rvEmployees.layoutManager = LinearLayoutManager(requireContext())
        // The callbacks keep navigation and the dialog in the fragment, so the adapter only
        // reports which row was tapped.
        adapter = EmployeeAdapter(
            onEdit = { emp ->
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, EmployeeEditFragment.newInstance(emp.empid))
                    .addToBackStack(null).commit()
            },
            onDelete = { emp -> showDeleteConfirm(emp) }
        )
        rvEmployees.adapter = adapter

        btnPrev = view.findViewById(R.id.btn_prev)
        btnNext = view.findViewById(R.id.btn_next)
        tvPageInfo = view.findViewById(R.id.tv_page_info)
        // Together these guards keep currentPage within 1..totalPage. For example, on page 3 of 3
        // a tap on next does nothing even before loadEmployees disables the button.
        btnPrev.setOnClickListener { if (currentPage > 1) { currentPage--; loadEmployees() } }
        btnNext.setOnClickListener { if (currentPage < totalPage) { currentPage++; loadEmployees() } }

        updateFilterBar()
        loadEmployees()
        return view
    }

    /**
     * Runs each time the fragment resumes, including on return from the edit or search screen, so
     * changes made there appear in the list.
     */
    override fun onResume() { super.onResume(); loadEmployees() }

    /**
     * Builds the summary only from filter values that differ from their defaults. For example,
     * qEmpno "A1" with qStatus 0 gives two parts joined by " · ". With every value at its default,
     * the bar is hidden.
     */
    private fun updateFilterBar() {
        val parts = mutableListOf<String>()
        if (qEmpno.isNotEmpty()) parts.add("工号含「${qEmpno}」")
        if (qEmpname.isNotEmpty()) parts.add("姓名含「${qEmpname}」")
        if (qStatus >= 0) parts.add("状态：${if (qStatus == 1) "正常" else "停用"}")
        if (qDeptid > 0) parts.add("部门：${qDeptname}")
        if (parts.isEmpty()) { llFilterBar.visibility = View.GONE; return }
        llFilterBar.visibility = View.VISIBLE
        tvFilter.text = "当前条件：" + parts.joinToString(" · ")
    }

    /**
     * Asks for 20 rows of page currentPage with every filter field. Only a successful HTTP
     * response with a non-null body and code 200 changes the screen. Any other outcome, including
     * an exception, shows a toast and leaves the rows, page label and totalPage as they were.
     */
    private fun loadEmployees() {
        lifecycleScope.launch {
            try {
                val resp = RetrofitClient.instance.getEmployees(
                    authToken(requireContext()), currentPage, 20, qEmpno, qEmpname,
                    qStatus, qDeptid, 1
                )
                if (resp.isSuccessful && resp.body() != null) {
                    val body = resp.body()!!
                    if (body.code == 200) {
                        val d = body.data
                        // A null data object or list clears the adapter instead of keeping the old
                        // rows.
                        adapter.setData(d?.list ?: emptyList())
                        // A missing total_page counts as one page. The buttons are then recomputed
                        // from currentPage, so page 2 of 5 enables both and page 1 of 1 disables
                        // both.
                        totalPage = d?.total_page ?: 1
                        tvPageInfo.text = "$currentPage / $totalPage"
                        btnPrev.isEnabled = currentPage > 1
                        btnNext.isEnabled = currentPage < totalPage
                    } else {
                        Toast.makeText(context, body.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Nothing is sent to the server until the positive button is pressed. Cancel only dismisses
     * the dialog.
     */
    private fun showDeleteConfirm(item: EmployeeListItem) {
        AlertDialog.Builder(requireContext())
            .setTitle("删除确认")
            .setMessage("确定要删除「${item.empname}」吗？")
            .setPositiveButton("确定") { _, _ ->
                deleteEmployee(item.empid)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Uses the same success test as loadEmployees. Any failure shows a toast and does not reload,
     * so the current rows stay on screen.
     */
    private fun deleteEmployee(empid: Int) {
        lifecycleScope.launch {
            try {
                val resp = RetrofitClient.instance.deleteEmployee(authToken(requireContext()), empid)
                if (resp.isSuccessful && resp.body() != null) {
                    val body = resp.body()!!
                    if (body.code == 200) {
                        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show()
                        // Reloads after a successful delete, so the list shows the server's state;
                        // deleting a page's only row steps back to the page before.
                        if (adapter.itemCount == 1 && currentPage > 1) currentPage--
                        loadEmployees()
                    } else {
                        Toast.makeText(context, body.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Keeps its own copy of the rows and forwards edit and delete taps to the callbacks it was
     * given.
     */
    class EmployeeAdapter(
        private val onEdit: (EmployeeListItem) -> Unit,
        private val onDelete: (EmployeeListItem) -> Unit
    ) : RecyclerView.Adapter<EmployeeAdapter.VH>() {

        private val data = mutableListOf<EmployeeListItem>()
        /**
         * Replaces the whole list and redraws every row. The resulting itemCount is what
         * deleteEmployee reads to tell when the last row on a page is being removed.
         */
        fun setData(list: List<EmployeeListItem>) { data.clear(); data.addAll(list); notifyDataSetChanged() }

        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val tvEmpname: TextView = view.findViewById(R.id.tv_empname)
            val tvEmpno: TextView = view.findViewById(R.id.tv_empno)
            val tvDetail: TextView = view.findViewById(R.id.tv_detail)
            val ivEdit: ImageView = view.findViewById(R.id.iv_edit)
            val ivDelete: ImageView = view.findViewById(R.id.iv_delete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_employee, parent, false)
            return VH(v)
        }

        /**
         * The detail line joins only the department, identity and position names that are not
         * null, so it is empty when all three are null. The listeners are set again on every bind,
         * so a recycled holder acts on the item it now shows.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = data[position]
            holder.tvEmpname.text = item.empname
            holder.tvEmpno.text = "工号：${item.empno}"
            val details = mutableListOf<String>()
            item.deptname?.let { details.add(it) }
            item.identname?.let { details.add(it) }
            item.positname?.let { details.add(it) }
            holder.tvDetail.text = details.joinToString(" · ")
            holder.ivEdit.setOnClickListener { onEdit(item) }
            holder.ivDelete.setOnClickListener { onDelete(item) }
        }

        override fun getItemCount() = data.size
    }

    /**
     * These keys are shared by newInstanceWithFilter and onCreate. Renaming one on only one side
     * would make onCreate fall back to that filter's default.
     */
    companion object {
        private const val ARG_EMPNO = "q_empno"
        private const val ARG_EMPNAME = "q_empname"
        private const val ARG_STATUS = "q_status"
        private const val ARG_DEPTID = "q_deptid"
        private const val ARG_DEPTNAME = "q_deptname"
        /**
         * Builds the fragment with a preset filter, which onCreate reads back from the
         * arguments.
         */
        fun newInstanceWithFilter(empno: String, empname: String, status: Int, deptid: Int, deptname: String) =
            EmployeeManagementFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_EMPNO, empno); putString(ARG_EMPNAME, empname)
                    putInt(ARG_STATUS, status); putInt(ARG_DEPTID, deptid); putString(ARG_DEPTNAME, deptname)
                }
            }
    }
}
