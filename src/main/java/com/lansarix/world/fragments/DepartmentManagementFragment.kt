/*
 * Shows the departments returned by the server as an indented tree, and lets the user add, edit
 * and delete them through dialogs. Each network result is stored in allDepts. rebuildFlatList then
 * turns that list into a depth-first flatList and a levelMap, and the row adapter reads both.
 * Every add, update or delete that succeeds calls loadDepartments again, so the screen always
 * redraws from the server's list and never patches rows locally. The parent picker builds its own
 * tree from allDepts and writes the chosen id back into the edit dialog's parent field.
 */
package com.lansarix.world.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lansarix.world.R
import com.lansarix.world.network.RetrofitClient
import com.lansarix.world.network.model.DepartmentItem
import com.lansarix.world.network.model.DepartmentNode
import com.lansarix.world.utils.authToken
import kotlinx.coroutines.launch

/**
 * All requests run on lifecycleScope, so they are cancelled when the fragment's lifecycle is
 * destroyed.
 */
class DepartmentManagementFragment : Fragment() {

    private lateinit var rvDepartments: RecyclerView
    /**
     * The adapter keeps this same list object, so it is cleared and refilled in place and never
     * reassigned; otherwise the adapter would keep showing the old list.
     */
    private val flatList = mutableListOf<DepartmentNode>()
    /**
     * The raw server list; both the picker and the parent-name lookup in the edit dialog read it
     * rather than flatList.
     */
    private var allDepts = listOf<DepartmentItem>()
    /**
     * Maps a department id to its depth in the tree, where roots are 0; the adapter reads it
     * through getLevel to indent rows.
     */
    private val levelMap = mutableMapOf<Int, Int>()
    private lateinit var adapter: DepartmentAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_department_management, container, false)

        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        view.findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            showAddDialog()
        }

        rvDepartments = view.findViewById(R.id.rv_departments)
        rvDepartments.layoutManager = LinearLayoutManager(requireContext())
        // The adapter must exist before loadDepartments runs, because rebuildFlatList calls
        // notifyDataSetChanged on it.
        adapter = DepartmentAdapter(flatList, { node -> showEditDialog(node) }, { node -> showDeleteConfirm(node) })
        rvDepartments.adapter = adapter

        loadDepartments()
        return view
    }

    /**
     * A reply is used only when the HTTP call succeeded, the body is present and the body's code
     * is 200. Otherwise the server's message, a network-error text or the exception message is
     * shown as a toast, and the list stays as it was.
     */
    private fun loadDepartments() {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getDepartments(
                    authToken(requireContext()))
                if (response.isSuccessful && response.body() != null) {
                    val resp = response.body()!!
                    if (resp.code == 200) {
                        // A null data field is treated as an empty list, which clears the tree.
                        allDepts = resp.data ?: emptyList()
                        rebuildFlatList()
                    } else {
                        Toast.makeText(context, resp.message, Toast.LENGTH_SHORT).show()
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
     * Wraps each item in a new node, then attaches every node under its parent by id. Nodes whose
     * parentid is 0 become roots. A node whose parentid matches no loaded id is neither a root nor
     * a child, so it is not listed.
     */
    private fun rebuildFlatList() {
        val nodes = allDepts.map { DepartmentNode(it.deptid, it.parentid, it.deptname) }
        val nodeMap = nodes.associateBy { it.deptid }
        val roots = mutableListOf<DepartmentNode>()
        for (node in nodes) {
            if (node.parentid == 0) {
                roots.add(node)
            } else {
                nodeMap[node.parentid]?.children?.add(node)
            }
        }
        // Roots keep their order from allDepts, and so do the siblings under each parent.
        flatList.clear()
        for (root in roots) {
            addToFlatList(root, 0)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Adds nodes in pre-order, so each child sits directly below its parent. For example, for 1
     * (parent 0), 5 (parent 1) and 9 (parent 5) the order is 1, 5, 9 at levels 0, 1, 2.
     */
    private fun addToFlatList(node: DepartmentNode, level: Int) {
        flatList.add(node)
        levelMap[node.deptid] = level
        for (child in node.children) {
            addToFlatList(child, level + 1)
        }
    }

    /**
     * Returns 0 for an id that has no recorded level, which draws that row unindented.
     */
    fun getLevel(deptid: Int): Int = levelMap[deptid] ?: 0

    private fun showAddDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_department_edit, null)
        val etName = dialogView.findViewById<EditText>(R.id.et_deptname)
        val etParentId = dialogView.findViewById<EditText>(R.id.et_parentid)
        val tvParentPicker = dialogView.findViewById<TextView>(R.id.tv_parent_picker)
        // A new department starts under the root, with parent id 0; excludeDeptId -1 means the
        // picker disables no rows.
        etParentId.setText("0")
        tvParentPicker.text = "根（顶级）"

        tvParentPicker.setOnClickListener {
            showParentPicker(etParentId, tvParentPicker, excludeDeptId = -1)
        }

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("新增部门")
            .setView(dialogView)
            .setPositiveButton("确定", null)
            .setNegativeButton("取消", null)
            .create()

        // The positive button's listener is replaced after show, so a click no longer closes the
        // dialog by default. An empty name keeps the dialog open, and it is closed only after the
        // server accepts the change.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = etName.text.toString().trim()
                // Empty or non-numeric text is read as 0, which means a top-level department.
                val parentId = etParentId.text.toString().trim().toIntOrNull() ?: 0
                if (name.isEmpty()) {
                    Toast.makeText(context, "请输入部门名称", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                addDepartment(name, parentId, dialog)
            }
        }
        dialog.show()
    }

    /**
     * On success the dialog is dismissed and the list reloaded. On any failure the dialog stays
     * open, so the typed name is kept.
     */
    private fun addDepartment(name: String, parentId: Int, dialog: AlertDialog) {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.addDepartment(
                    authToken(requireContext()),
                    name,
                    parentId)
                if (response.isSuccessful && response.body() != null) {
                    val resp = response.body()!!
                    if (resp.code == 200) {
                        Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        loadDepartments()
                    } else {
                        Toast.makeText(context, resp.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "添加失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Prefills the same layout as the add dialog with the node's name and its current parent id.
     */
    private fun showEditDialog(node: DepartmentNode) {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_department_edit, null)
        val etName = dialogView.findViewById<EditText>(R.id.et_deptname)
        val etParentId = dialogView.findViewById<EditText>(R.id.et_parentid)
        val tvParentPicker = dialogView.findViewById<TextView>(R.id.tv_parent_picker)
        etName.setText(node.deptname)
        etParentId.setText(node.parentid.toString())

        // 显示父部门名称
        val parentName = if (node.parentid == 0) {
            "根（顶级）"
        } else {
            // Looks up the parent's name in allDepts; if no loaded department has that id, a
            // placeholder text is shown.
            allDepts.find { it.deptid == node.parentid }?.deptname ?: "未知"
        }
        tvParentPicker.text = parentName

        // 根部门为顶级，不可修改层级
        if (node.parentid == 0) {
            // A top-level department keeps parent 0, because its picker is disabled and gets no
            // click listener.
            tvParentPicker.isEnabled = false
            tvParentPicker.alpha = 0.6f
        } else {
            tvParentPicker.setOnClickListener {
                showParentPicker(etParentId, tvParentPicker, excludeDeptId = node.deptid)
            }
        }

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("编辑部门")
            .setView(dialogView)
            .setPositiveButton("确定", null)
            .setNegativeButton("取消", null)
            .create()

        dialog.setOnShowListener {
            // Uses the same validation as the add dialog; the department's own id is sent along
            // with the possibly changed parent.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = etName.text.toString().trim()
                val parentId = etParentId.text.toString().trim().toIntOrNull() ?: 0
                if (name.isEmpty()) {
                    Toast.makeText(context, "请输入部门名称", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                updateDepartment(node.deptid, name, parentId, dialog)
            }
        }
        dialog.show()
    }

    /**
     * Handles the result the same way as addDepartment: the dialog closes only when the body's
     * code is 200, and then the list is reloaded.
     */
    private fun updateDepartment(deptid: Int, name: String, parentId: Int, dialog: AlertDialog) {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.updateDepartment(
                    authToken(requireContext()),
                    deptid,
                    name,
                    parentId)
                if (response.isSuccessful && response.body() != null) {
                    val resp = response.body()!!
                    if (resp.code == 200) {
                        Toast.makeText(context, "更新成功", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        loadDepartments()
                    } else {
                        Toast.makeText(context, resp.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "更新失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Nothing is sent until the user confirms, and the list changes only after the server's reply
     * is reloaded.
     */
    private fun showDeleteConfirm(node: DepartmentNode) {
        AlertDialog.Builder(requireContext())
            .setTitle("删除确认")
            .setMessage("确定要删除「${node.deptname}」吗？")
            .setPositiveButton("确定") { _, _ ->
                deleteDepartment(node.deptid)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Removes no row locally; a successful delete just triggers a full reload.
     */
    private fun deleteDepartment(deptid: Int) {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.deleteDepartment(
                    authToken(requireContext()),
                    deptid)
                if (response.isSuccessful && response.body() != null) {
                    val resp = response.body()!!
                    if (resp.code == 200) {
                        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show()
                        loadDepartments()
                    } else {
                        Toast.makeText(context, resp.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 显示父部门选择弹窗，excludeDeptId 排除自身及后代 */
    private fun showParentPicker(etParentId: EditText, tvPicker: TextView, excludeDeptId: Int = -1) {
        // 收集要排除的 id 集合（自身 + 所有后代）
        val excludeIds = mutableSetOf<Int>()
        // Only positive ids are excluded. The set holds the edited department and its whole
        // subtree, so it cannot be given itself or one of its descendants as a new parent.
        if (excludeDeptId > 0) {
            excludeIds.add(excludeDeptId)
            collectDescendants(excludeDeptId, excludeIds)
        }

        // 构建 picker 树，构建时按 excludeIds 标记禁用项
        val pickerMap = mutableMapOf<Int, PickNode>()
        // 根节点虚拟节点
        val rootVirtual = PickNode(0, -1, "根（顶级）", 0, false)
        pickerMap[0] = rootVirtual
        // Picker nodes start at level 0, and each one stores whether it is disabled. The real
        // level is set later, when the node is copied into pickerFlat.
        for (item in allDepts) {
            pickerMap[item.deptid] = PickNode(item.deptid, item.parentid, item.deptname, 0, excludeIds.contains(item.deptid))
        }
        // Attaches each department under its parent, with id 0 mapping to the virtual root. A node
        // whose parent id is not in the map is left unattached and does not appear in the picker.
        for (node in pickerMap.values) {
            if (node.deptid == 0) continue
            val parent = pickerMap[node.parentid]
            parent?.children?.add(node)
        }

        // 收集所有节点到扁平列表（带层级）
        val pickerFlat = mutableListOf<PickNode>()

        // Adds a copy of each node with its depth, in pre-order. Since only the virtual root's
        // children are passed in, their subtrees start at level 0.
        fun addToPicker(node: PickNode, level: Int) {
            if (node.deptid != 0) {
                pickerFlat.add(node.copy(level = level))
            }
            for (child in node.children) {
                addToPicker(child, if (node.deptid == 0) 0 else level + 1)
            }
        }

        for (root in rootVirtual.children) {
            addToPicker(root, 0)
        }

        // 构建弹窗 UI
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_department_picker, null)
        val rvPicker = dialogView.findViewById<RecyclerView>(R.id.rv_dept_picker)
        rvPicker.layoutManager = LinearLayoutManager(requireContext())

        val pickerDialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setNegativeButton("取消", null)
            .create()

        // 当前选中的父部门 id
        val currentParentId = etParentId.text.toString().toIntOrNull() ?: 0

        // currentParentId is read once, when the picker opens; the check mark shows on the row
        // whose id equals it.
        val pickAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            inner class VH(view: View) : RecyclerView.ViewHolder(view) {
                val tvName: TextView = view.findViewById(R.id.tv_name)
                val ivSelected: ImageView = view.findViewById(R.id.iv_selected)
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_department_picker, parent, false)
                return VH(v)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val vh = holder as VH
                val node = pickerFlat[position]

                // 层级缩进
                val density = holder.itemView.resources.displayMetrics.density
                // The indent is 20dp per level plus a fixed 16dp, and it replaces the start
                // padding instead of adding to it. At level 2 and density 2.0 this gives (40 + 16)
                // × 2 = 112px.
                val padding = ((node.level * 20) + 16).toFloat() * density
                vh.itemView.setPadding(padding.toInt(), vh.itemView.paddingTop, vh.itemView.paddingEnd, vh.itemView.paddingBottom)
                vh.tvName.text = node.deptname

                // 禁用项
                if (node.disabled) {
                    vh.tvName.alpha = 0.3f
                    vh.itemView.isEnabled = false
                    // Recycled holders may still carry an enabled row's listener, so it is cleared
                    // here; the else branch likewise resets alpha and enabled state.
                    vh.itemView.setOnClickListener(null)
                    vh.ivSelected.visibility = View.GONE
                } else {
                    vh.tvName.alpha = 1f
                    vh.itemView.isEnabled = true

                    // 选中状态
                    vh.ivSelected.visibility = if (node.deptid == currentParentId) View.VISIBLE else View.GONE

                    // Picking a row writes the id into the hidden parent field that the positive
                    // button later parses, and shows the name in the picker text.
                    vh.itemView.setOnClickListener {
                        etParentId.setText(node.deptid.toString())
                        tvPicker.text = node.deptname
                        pickerDialog.dismiss()
                    }
                }
            }

            override fun getItemCount(): Int = pickerFlat.size
        }

        // 根节点也要加进去
        pickerFlat.add(0, PickNode(0, -1, "根（顶级）", 0, excludeIds.contains(0)))
        // The root row was inserted at index 0 before this line, so the adapter, which reads
        // pickerFlat on demand, includes it. Choosing it sets the parent id to 0.
        rvPicker.adapter = pickAdapter

        pickerDialog.show()
        // The size is set after show so it applies to the shown window: 85% of the screen width
        // and 70% of its height. On a 1080×2400 screen that is 918×1680.
        pickerDialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.85).toInt(),
            (resources.displayMetrics.heightPixels * 0.7).toInt()
        )
    }

    /** 收集某个部门的所有后代 id（递归），存入 out 集合 */
    private fun collectDescendants(parentId: Int, out: MutableSet<Int>) {
        // Scans allDepts once for each department it expands. If add returns false the id was
        // already collected, so no department is expanded twice. For 1 → 2 → 3, excluding 2 gives
        // {2, 3}.
        val children = allDepts.filter { it.parentid == parentId }
        for (child in children) {
            if (out.add(child.deptid)) {
                collectDescendants(child.deptid, out)
            }
        }
    }

    /**
     * As an inner class it calls the fragment's getLevel, so levelMap must be filled before
     * notifyDataSetChanged; rebuildFlatList keeps that order.
     */
    inner class DepartmentAdapter(
        private val items: List<DepartmentNode>,
        private val onEdit: (DepartmentNode) -> Unit,
        private val onDelete: (DepartmentNode) -> Unit
    ) : RecyclerView.Adapter<DepartmentAdapter.VH>() {

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tv_deptname)
            val ivEdit: ImageView = view.findViewById(R.id.iv_edit)
            val ivDelete: ImageView = view.findViewById(R.id.iv_delete)
            /**
             * Captured once, when the holder is created and before any setPadding call, so it
             * keeps the layout's own start padding for every later bind.
             */
            val basePadding = view.paddingStart
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_department, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val node = items[position]
            val level = getLevel(node.deptid)
            holder.tvName.text = node.deptname
            // The indent is 20dp per level and is added to the layout's own start padding, so a
            // recycled row does not grow. At level 1 and density 3.0 it adds 60px.
            val padding = level * 20 * holder.itemView.resources.displayMetrics.density
            holder.itemView.setPadding(padding.toInt() + holder.basePadding, holder.itemView.paddingTop, holder.itemView.paddingEnd, holder.itemView.paddingBottom)

            holder.ivEdit.setOnClickListener { onEdit(node) }
            holder.ivDelete.setOnClickListener { onDelete(node) }
        }

        override fun getItemCount() = items.size
    }
}
