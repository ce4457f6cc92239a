/*
 * UI tests for the department, position and identity screens of MainActivity, driven through the
 * helpers inherited from AppTestBase. Each test calls open() first, since main is lateinit and
 * list, tree() and picker() all read from it. It clicks the screen's add, edit or delete icons,
 * fills the dialog, and uses waitUntil to poll until the list shows the expected result.
 * Department hierarchy is checked through tree(), which turns each row's indent into a depth so
 * the expected tree can be written as name@level strings.
 */
package com.lansarix.world

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.lansarix.world.fragments.DepartmentManagementFragment
import com.lansarix.world.fragments.IdentityManagementFragment
import com.lansarix.world.fragments.PositionManagementFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OrganisationTest : AppTestBase() {

    private lateinit var main: MainActivity

    private fun open(button: Int) {
        main = openMain()
        main.view.click(button)
    }

    private val list get() = main.view.findViewById<RecyclerView>(R.id.rv_departments)

    /** The rows as name@level, the level read back from the row's indent. */
    private fun tree(): List<String> {
        // One level of indent is 20dp, converted to pixels: at density 2, step is 40px.
        val step = 20 * main.resources.displayMetrics.density
        // Indents are measured from row 0, which is taken to be level 0. A row padded base+80px at
        // density 2 gives (80/40) = level 2.
        val base = list.row(0).paddingStart
        return (0 until list.adapter!!.itemCount).map {
            val row = list.row(it)
            "${row.text(R.id.tv_deptname)}@${((row.paddingStart - base) / step).toInt()}"
        }
    }

    private fun waitTree(vararg rows: String) = waitUntil(rows.joinToString()) {
        // The count is compared first, and && skips tree() until the row count matches. The whole
        // condition is retried until both the count and the name@level list equal the expected
        // rows.
        list.adapter!!.itemCount == rows.size && tree() == rows.toList()
    }

    private fun picker() = dialog().findViewById<RecyclerView>(R.id.rv_dept_picker)

    /** Fills the department dialog, picking the parent at pickerRow of the picker, and saves. */
    private fun saveDepartment(name: String, pickerRow: Int?) {
        val edit = dialog()
        edit.findViewById<EditText>(R.id.et_deptname).setText(name)
        if (pickerRow != null) {
            edit.findViewById<View>(R.id.tv_parent_picker).click()
            // Picker row 0 is the root choice, so pickerRow 1 is the first department. A null
            // pickerRow leaves the parent field as the dialog set it.
            picker().row(pickerRow).click()
        }
        edit.ok()
        // Returns only after the dialog has closed, so the next click or dialog() call does not
        // land on the old dialog.
        waitUntil("dialog closed") { !edit.isShowing }
    }

    @Test
    fun departmentsTreeAddEditMoveDelete() {
        open(R.id.btn_department)
        assertTrue(main.screen is DepartmentManagementFragment)
        main.view.click(R.id.iv_add)
        saveDepartment("总部", null)
        waitTree("总部@0")
        main.view.click(R.id.iv_add)
        // Picker rows here are root and 总部, so row 1 puts 研发部 under 总部 at level 1.
        saveDepartment("研发部", 1)
        waitTree("总部@0", "研发部@1")
        main.view.click(R.id.iv_add)
        saveDepartment("测试组", 1)
        waitTree("总部@0", "研发部@1", "测试组@1")

        list.row(1).click(R.id.iv_edit)
        // Only the name changes; the parent stays 总部, so the row keeps level 1.
        saveDepartment("研发中心", null)
        waitTree("总部@0", "研发中心@1", "测试组@1")

        // 测试组 moves under 研发中心; in the picker (root, 总部, 研发中心, 测试组) it can't pick itself
        list.row(2).click(R.id.iv_edit)
        val move = dialog()
        move.findViewById<View>(R.id.tv_parent_picker).click()
        // Row 3 is 测试组 itself, which the picker disables.
        assertFalse(picker().row(3).isEnabled)
        // Row 2 is 研发中心, so 测试组 ends up at level 2.
        picker().row(2).click()
        move.ok()
        waitTree("总部@0", "研发中心@1", "测试组@2")

        list.row(2).click(R.id.iv_delete)
        // Confirms the delete prompt; 测试组 is a leaf, so only that row goes.
        dialog().ok()
        waitTree("总部@0", "研发中心@1")
    }

    @Test
    fun departmentDialogRules() {
        open(R.id.btn_department)
        main.view.click(R.id.iv_add)
        val add = dialog()
        // OK with an empty name must show the toast and leave the dialog open.
        add.ok()
        assertEquals("请输入部门名称", toast())
        assertTrue(add.isShowing)
        saveDepartment("总部", null)
        main.view.click(R.id.iv_add)
        saveDepartment("研发部", 1)
        main.view.click(R.id.iv_add)
        // The picker now lists root, 总部 and 研发部, so row 2 nests 前端组 under 研发部.
        saveDepartment("前端组", 2)
        waitTree("总部@0", "研发部@1", "前端组@2")

        // A top-level department keeps its place: its parent picker is off.
        list.row(0).click(R.id.iv_edit)
        assertFalse(dialog().findViewById<View>(R.id.tv_parent_picker).isEnabled)
        dialog().dismiss()

        // Moving 研发部: it and its whole subtree are left out of the picker.
        list.row(1).click(R.id.iv_edit)
        dialog().findViewById<View>(R.id.tv_parent_picker).click()
        // Rows are root, 总部, 研发部 and 前端组. The department being moved and its descendant are
        // disabled, so it cannot become its own ancestor.
        assertEquals(listOf(true, true, false, false), (0..3).map { picker().row(it).isEnabled })
    }

    /** List, add, rename and delete on a screen of names, with the empty-name toast. */
    private fun nameListJob(button: Int, label: String) {
        open(button)
        // 职务 selects the position list; any other label selects the identity list.
        val rv = main.view.findViewById<RecyclerView>(if (label == "职务") R.id.rv_positions else R.id.rv_identities)
        main.view.click(R.id.iv_add)
        val add = dialog()
        add.ok()
        assertEquals("请输入${label}名称", toast())
        add.findViewById<EditText>(R.id.et_name).setText("经理")
        add.ok()
        waitUntil("added") { rv.adapter!!.itemCount == 1 }
        // A valid name closes the dialog, unlike the empty-name attempt above.
        assertFalse(add.isShowing)

        rv.row(0).click(R.id.iv_edit)
        // The edit dialog opens filled with the stored name.
        assertEquals("经理", dialog().findViewById<EditText>(R.id.et_name).text.toString())
        dialog().findViewById<EditText>(R.id.et_name).setText("总经理")
        dialog().ok()
        waitUntil("renamed") { rv.names(R.id.tv_name) == listOf("总经理") }

        rv.row(0).click(R.id.iv_delete)
        dialog().ok()
        waitUntil("deleted") { rv.adapter!!.itemCount == 0 }
    }

    @Test
    fun positions() {
        nameListJob(R.id.btn_position, "职务")
        // Checked after the job, so a wrong screen fails only once the list steps have passed.
        assertTrue(main.screen is PositionManagementFragment)
    }

    @Test
    fun identities() {
        nameListJob(R.id.btn_identity, "身份")
        assertTrue(main.screen is IdentityManagementFragment)
    }
}
