/*
 * Tests the employee screens reached from the service tab: adding, editing and deleting one
 * employee, paging and filtered queries, carrying a filter into the query screen and back, and
 * Excel import and export. Setup calls the API directly to build departments, an identity, a
 * position and employees, then opens the list through the UI. The tests then drive the screens by
 * taps and wait on list size, page label or toast.
 */
package com.lansarix.world

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.lansarix.world.fragments.EmployeeEditFragment
import com.lansarix.world.fragments.EmployeeManagementFragment
import com.lansarix.world.fragments.EmployeeQueryFragment
import com.lansarix.world.network.ApiService
import com.lansarix.world.network.BaseResponse
import com.lansarix.world.network.RetrofitClient
import com.lansarix.world.utils.authToken
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream

class EmployeeTest : AppTestBase() {

    private lateinit var main: MainActivity
    private var depts = listOf<Int>()

    /**
     * Runs one ApiService call with the app's own bearer token and returns its data, failing when
     * the body is missing.
     */
    private fun <T> api(call: suspend ApiService.(String) -> Response<BaseResponse<T>>): T? =
        runBlocking { RetrofitClient.instance.call(authToken(main)).body()!!.data }

    /** An organisation with 总部 > 研发部 > 前端组 and 销售部, one identity and one position. */
    private fun openList(employees: Int = 0) {
        main = openMain()
        // Parent 0 makes a top-level department; 研发部 nests under 总部 and 前端组 under 研发部.
        val top = api { addDepartment(it, "总部", 0) }!!.deptid
        val dev = api { addDepartment(it, "研发部", top) }!!.deptid
        // depts order is 总部, 研发部, 前端组, 销售部; employee i goes to depts[i % 4], so E01 lands in 研发部
        // and E04 in 总部.
        depts = listOf(top, dev, api { addDepartment(it, "前端组", dev) }!!.deptid, api { addDepartment(it, "销售部", 0) }!!.deptid)
        val ident = api { addIdentity(it, "正式") }!!.identid
        val posit = api { addPosition(it, "工程师") }!!.positid
        // E01..: department by turn, every third one disabled
        for (i in 1..employees) api {
            // Zero-padded numbers: employee 5 is E05, which keeps E01 to E09 out of the later E1
            // search.
            addEmployee(it, "E%02d".format(i), "员工$i", depts[i % 4], ident, posit, if (i % 3 == 0) 0 else 1, 1, 1, "", "", "", "")
        }
        main.view.click(R.id.btn_employee)
        assertTrue(main.screen is EmployeeManagementFragment)
    }

    private val rv get() = main.view.findViewById<RecyclerView>(R.id.rv_employees)

    /**
     * Waits until the list holds size rows and the page label reads page, for example 20 and 1 /
     * 2.
     */
    private fun waitList(size: Int, page: String) =
        waitUntil("$size rows, page $page") { rv?.adapter?.itemCount == size && main.view.text(R.id.tv_page_info) == page }

    private fun pickItem(field: Int, item: Int) {
        // Clicks again on each pass until a choice dialog shows, since the field may have no
        // options before its data arrives.
        waitUntil("options loaded") { main.view.click(field); ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        shadowOf(dialog()).clickOnItem(item)
    }

    @Test
    fun addEditDelete() {
        openList()
        main.view.click(R.id.iv_add)
        val form = main.view
        assertEquals("新增人员", form.text(R.id.tv_title))
        // Each pass saves, expects the message for the first empty field, then fills that field,
        // so the messages must come in the form's check order.
        val checks = listOf<() -> Unit>(
            { form.type(R.id.et_empno, "A001") }, { form.type(R.id.et_empname, "张三") },
            { pickItem(R.id.tv_dept, 2) }, { pickItem(R.id.tv_ident, 0) }, { pickItem(R.id.tv_posit, 0) })
        for ((message, fill) in listOf("请输入工号", "请输入姓名", "请选择部门", "请选择身份", "请选择职务").zip(checks)) {
            form.click(R.id.btn_save)
            assertEquals(message, toast())
            fill()
        }
        // Positions 2 and 1 are read back on the edit screen below.
        form.findViewById<Spinner>(R.id.spinner_gender).setSelection(2)
        form.findViewById<Spinner>(R.id.spinner_status).setSelection(1)
        form.click(R.id.et_birthdate)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Month is zero-based, so 4 is May and the form shows 1990-05-06.
            updateDate(1990, 4, 6)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        form.click(R.id.btn_save)
        waitList(1, "1 / 1")
        // Index 2 of the department choices is the one the saved row shows as 前端组.
        assertEquals("前端组 · 正式 · 工程师", rv.row(0).text(R.id.tv_detail))

        rv.row(0).click(R.id.iv_edit)
        val edit = main.view
        waitUntil("employee loaded") { edit.text(R.id.et_empno) == "A001" }
        assertFalse(edit.findViewById<View>(R.id.et_empno).isEnabled)
        assertEquals(listOf("张三", "前端组", "1990-05-06"), listOf(R.id.et_empname, R.id.tv_dept, R.id.et_birthdate).map { edit.text(it) })
        // can_login was never touched, so it stays at position 0.
        assertEquals(listOf(2, 1, 0), listOf(R.id.spinner_gender, R.id.spinner_status, R.id.spinner_can_login)
            .map { edit.findViewById<Spinner>(it).selectedItemPosition })
        edit.type(R.id.et_empname, "张四")
        edit.click(R.id.btn_save)
        waitUntil("renamed") { rv?.adapter?.itemCount == 1 && rv.row(0).text(R.id.tv_empname) == "张四" }

        rv.row(0).click(R.id.iv_delete)
        // Confirms the delete; the list empties but the page label stays 1 / 1.
        dialog().ok()
        waitList(0, "1 / 1")
    }

    @Test
    fun pagesAndQuery() {
        // 25 rows at 20 per page: page 1 is full, page 2 holds 5, and the button at each end is
        // disabled.
        openList(25)
        waitList(20, "1 / 2")
        assertFalse(main.view.findViewById<View>(R.id.btn_prev).isEnabled)
        main.view.click(R.id.btn_next)
        waitList(5, "2 / 2")
        assertFalse(main.view.findViewById<View>(R.id.btn_next).isEnabled)

        main.view.click(R.id.iv_search)
        assertTrue(main.screen is EmployeeQueryFragment)
        val query = main.view
        query.type(R.id.et_empno, "E1")
        query.findViewById<Spinner>(R.id.spinner_status).setSelection(1)
        // Repeats the click until the department tree dialog is showing, as pickItem does.
        waitUntil("departments loaded") { query.click(R.id.tv_dept); ShadowDialog.getLatestDialog()?.isShowing == true }
        val tree = dialog().findViewById<RecyclerView>(R.id.rv_dept_picker)
        // A root choice comes first, then departments with each child right after its parent.
        assertEquals(listOf("根（顶级）", "总部", "研发部", "前端组", "销售部"), tree.names(R.id.tv_name))
        // Row 2 is 研发部; the expected results include 前端组 below it.
        tree.row(2).click()
        assertEquals("研发部", query.text(R.id.tv_dept))
        query.click(R.id.btn_query)

        // E10..E19 in 研发部 (i % 4 == 1) or 前端组 (i % 4 == 2), and not disabled (i % 3 != 0)
        waitUntil("filtered") { rv?.adapter?.itemCount == 4 }
        // E18 matches by department (18 % 4 == 2) but 18 % 3 == 0 made it disabled, leaving four
        // rows.
        assertEquals(listOf("工号：E10", "工号：E13", "工号：E14", "工号：E17"), rv.names(R.id.tv_empno))
        assertEquals("当前条件：工号含「E1」 · 状态：正常 · 部门：研发部", main.view.text(R.id.tv_filter))
        main.view.click(R.id.tv_clear_filter)
        waitList(20, "1 / 2")
        // Clearing also hides the filter bar and returns to unfiltered page 1.
        assertEquals(View.GONE, main.view.findViewById<View>(R.id.ll_filter_bar).visibility)

        // A cleared filter stays cleared on coming back from a row's edit screen
        rv.row(0).click(R.id.iv_edit)
        main.view.click(R.id.iv_back)
        waitList(20, "1 / 2")
        assertEquals(View.GONE, main.view.findViewById<View>(R.id.ll_filter_bar).visibility)
    }

    @Test
    fun queryCarriesFilterBackAndResets() {
        openList()
        main.supportFragmentManager.beginTransaction().replace(R.id.fragment_container,
            EmployeeManagementFragment.newInstanceWithFilter("", "", 0, depts[3], "销售部")).commit()
        idle()
        assertEquals("当前条件：状态：停用 · 部门：销售部", main.view.text(R.id.tv_filter))
        main.view.click(R.id.iv_search)
        val query = main.view
        // Status 0 is spinner position 2 here, while 正常 is position 1 as in pagesAndQuery.
        assertEquals(2, query.findViewById<Spinner>(R.id.spinner_status).selectedItemPosition)
        assertEquals("销售部", query.text(R.id.tv_dept))
        // Reset followed by a query with nothing set leaves no filter, so the bar hides.
        query.click(R.id.btn_reset)
        query.click(R.id.btn_query)
        assertEquals(View.GONE, main.view.findViewById<View>(R.id.ll_filter_bar).visibility)
    }

    private fun xlsx(vararg empnos: String): Uri {
        // Header row empno, empname, deptid; every data row is put in 总部, and the app counts the
        // first data row as row 2.
        val file = File.createTempFile("import", ".xlsx")
        XSSFWorkbook().use { book ->
            val sheet = book.createSheet()
            val header = sheet.createRow(0)
            listOf("empno", "empname", "deptid").forEachIndexed { i, h -> header.createCell(i).setCellValue(h) }
            empnos.forEachIndexed { r, empno ->
                val row = sheet.createRow(r + 1)
                listOf(empno, "新人$r", depts[0].toString()).forEachIndexed { i, v -> row.createCell(i).setCellValue(v) }
            }
            FileOutputStream(file).use { book.write(it) }
        }
        return Uri.fromFile(file)
    }

    private fun import(file: Uri) {
        // Import and export sit on the edit screen, so the first row's edit is opened first.
        rv.row(0).click(R.id.iv_edit)
        assertEquals(View.VISIBLE, main.view.findViewById<View>(R.id.ll_import_export).visibility)
        main.view.click(R.id.btn_import)
        // The app wraps its GET_CONTENT request in a chooser; the test answers with the file's Uri
        // as if the user had picked it.
        val chooser = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
    }

    @Test
    fun importAndExport() {
        openList(1)
        waitList(1, "1 / 1")
        import(xlsx("N1", "N2"))
        waitToast("导入成功：2 条")
        waitList(3, "1 / 1")

        // E01 is there already and N3 repeats: one dialog each, then the summary, nothing imported
        import(xlsx("E01", "N3", "N3"))
        waitUntil("first duplicate") { ShadowDialog.getLatestDialog() != null && dialog().findViewById<View>(R.id.tv_msg) != null }
        // Duplicates are reported one per dialog with a counter; E01 is on row 2 and the second N3
        // on row 4.
        assertEquals(listOf("第 2 行：工号 E01 已存在", "1 / 2"), listOf(R.id.tv_msg, R.id.tv_counter).map { dialog().window!!.decorView.text(it) })
        dialog().ok()
        assertEquals("第 4 行：工号 N3 在文件中重复", dialog().window!!.decorView.text(R.id.tv_msg))
        dialog().ok()
        assertEquals("共 2 条重复。请整理 Excel 后重新导入。\n本次未导入任何数据。", shadowOf(dialog()).message.toString())
        // Nothing was imported and the edit screen stays, so the total is still 3: E01, N1 and N2.
        assertTrue(main.screen is EmployeeEditFragment)
        assertEquals(3, api { getEmployees(it, 1, 20) }!!.total)

        // A file that cannot be opened fails with a message, and the screen stays
        main.view.click(R.id.iv_back)
        import(Uri.fromFile(File(main.cacheDir, "missing.xlsx")))
        waitUntil("import failure") { toast().orEmpty().startsWith("导入失败") }
        assertTrue(main.screen is EmployeeEditFragment)

        main.view.click(R.id.btn_export)
        waitUntil("export") { toast().orEmpty().startsWith("已导出到下载目录") }
        // The toast ends with the file name after the full-width colon, and the file is read from
        // the public Downloads folder.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), toast()!!.substringAfter("："))
        // Column 0 of every row after the header holds the employee number.
        val empnos = XSSFWorkbook(file).use { book -> book.getSheetAt(0).drop(1).map { it.getCell(0).stringCellValue } }
        assertEquals(listOf("E01", "N1", "N2"), empnos)
    }
}
