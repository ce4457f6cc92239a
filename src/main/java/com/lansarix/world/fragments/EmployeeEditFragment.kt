/*
 * Shows a form that creates a new employee record or edits an existing one through the Retrofit
 * service, and in edit mode also imports and exports employee spreadsheets. newInstance stores an
 * optional id in the arguments. onCreateView reads that id, binds the views, then in one coroutine
 * fetches the department, identity and position lists before loading the employee, so the loaded
 * ids can be turned into names. The three selection id fields are shared by the pickers,
 * loadEmployee and save, which checks them and sends either an update or an add request. Import
 * goes through the system chooser, onActivityResult and a cached copy of the file sent as
 * multipart; export streams the response into the public Downloads directory.
 */
package com.lansarix.world.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.lansarix.world.R
import com.lansarix.world.network.RetrofitClient
import com.lansarix.world.network.model.DepartmentItem
import com.lansarix.world.network.model.IdentityItem
import com.lansarix.world.network.model.PositionItem
import com.lansarix.world.utils.authToken

import java.io.File
import java.io.FileOutputStream
import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class EmployeeEditFragment : Fragment() {

    companion object {
        private const val ARG_EMPID = "empid"
        /**
         * A null empid leaves the bundle without the key, so onCreateView's getInt falls back to 0
         * and the screen opens in add mode.
         */
        fun newInstance(empid: Int?): EmployeeEditFragment {
            val fragment = EmployeeEditFragment()
            val args = Bundle()
            if (empid != null) {
                args.putInt(ARG_EMPID, empid)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Zero means add mode; isEdit is set from this once in onCreateView and decides the title, the
     * request used by save and whether import/export is offered.
     */
    private var empid = 0
    private var isEdit = false
    /**
     * Hold the currently selected ids, set by the pickers or by loadEmployee; 0 means nothing
     * chosen, and save rejects any value of 0 or below.
     */
    private var deptid = 0
    private var identid = 0
    private var positid = 0

    private lateinit var etEmpno: EditText
    private lateinit var etEmpname: EditText
    private lateinit var tvDept: TextView
    private lateinit var tvIdent: TextView
    private lateinit var tvPosit: TextView
    private lateinit var spinnerGender: Spinner
    private lateinit var etIdcardno: EditText
    private lateinit var etBirthdate: EditText
    private lateinit var etHiredate: EditText
    private lateinit var spinnerStatus: Spinner
    private lateinit var spinnerCanLogin: Spinner
    private lateinit var etRemark: EditText
    private lateinit var btnSave: Button

    /**
     * Empty until the coroutine in onCreateView fills them; the pickers map a dialog row back to
     * an item by its index in these lists.
     */
    private var depts: List<DepartmentItem> = emptyList()
    private var idents: List<IdentityItem> = emptyList()
    private var posits: List<PositionItem> = emptyList()
    /**
     * Only becomes true after all three fetches have returned without throwing. If any fetch
     * throws, it stays false and every picker keeps showing the loading message.
     */
    private var optionsLoaded = false  // ★ 标记选项是否加载完成

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_employee_edit, container, false)
        // The `?: 0` covers a fragment created without arguments, which also means add mode.
        empid = arguments?.getInt(ARG_EMPID, 0) ?: 0
        isEdit = empid > 0

        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        view.findViewById<TextView>(R.id.tv_title).text = if (isEdit) "编辑人员" else "新增人员"

        etEmpno = view.findViewById(R.id.et_empno)
        etEmpname = view.findViewById(R.id.et_empname)
        tvDept = view.findViewById(R.id.tv_dept)
        tvIdent = view.findViewById(R.id.tv_ident)
        tvPosit = view.findViewById(R.id.tv_posit)
        spinnerGender = view.findViewById(R.id.spinner_gender)
        etIdcardno = view.findViewById(R.id.et_idcardno)
        etBirthdate = view.findViewById(R.id.et_birthdate)
        etHiredate = view.findViewById(R.id.et_hiredate)
        spinnerStatus = view.findViewById(R.id.spinner_status)
        spinnerCanLogin = view.findViewById(R.id.spinner_can_login)
        etRemark = view.findViewById(R.id.et_remark)
        btnSave = view.findViewById(R.id.btn_save)

        setupSpinners()
        setupDatePickers()

        tvDept.setOnClickListener { pickDept() }
        tvIdent.setOnClickListener { pickIdent() }
        tvPosit.setOnClickListener { pickPosit() }
        btnSave.setOnClickListener { save() }

        // ★ 编辑模式：禁用工号输入框
        if (isEdit) {
            etEmpno.isEnabled = false
            // The update request does not send the employee number, so in edit mode a changed
            // number would not be saved.
            etEmpno.setTextColor(resources.getColor(android.R.color.darker_gray, null))
        }

        // ★ 先加载选项，加载完成后再填充数据
        lifecycleScope.launch {
            try {
                // The three requests run one after another in this coroutine, and an exception
                // skips the rest. A response that does not throw but has no body leaves its list
                // empty.
                val token = authToken(requireContext())
                val deptResp = RetrofitClient.instance.getDepartments(token)
                val identResp = RetrofitClient.instance.getIdentities(token)
                val positResp = RetrofitClient.instance.getPositions(token)

                depts = deptResp.body()?.data ?: emptyList()
                idents = identResp.body()?.data ?: emptyList()
                posits = positResp.body()?.data ?: emptyList()

                // The flag is set before loadEmployee runs, so the pickers work even while the
                // employee record is still loading.
                optionsLoaded = true
                if (isEdit) {
                    loadEmployee()   // ★ 选项加载完成后再填充数据
                }
            } catch (e: Exception) {
                Toast.makeText(context, "加载选项失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }

        // These fields are declared further down, next to the import/export code. The listeners
        // are attached only in edit mode; in add mode the row keeps whatever visibility the layout
        // gives it.
        llImportExport = view.findViewById(R.id.ll_import_export)
        btnImport = view.findViewById(R.id.btn_import)
        btnExport = view.findViewById(R.id.btn_export)

        if (isEdit) {
            llImportExport.visibility = View.VISIBLE
            btnImport.setOnClickListener { pickExcelFile() }
            btnExport.setOnClickListener { exportExcel() }
        }

        return view
    }

    /**
     * The list positions are the stored values. The gender position is sent as is (0 to 2). For
     * status and login, position 0 is sent as 1 and position 1 as 0, and loadEmployee maps them
     * back the same way.
     */
    private fun setupSpinners() {
        val genderAdapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_item,
            listOf("未知", "男", "女")
        )
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerGender.adapter = genderAdapter

        val statusAdapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_item,
            listOf("正常", "停用")
        )
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerStatus.adapter = statusAdapter

        val loginAdapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_item,
            listOf("能", "否")
        )
        loginAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCanLogin.adapter = loginAdapter
    }

    private fun setupDatePickers() {
        etBirthdate.setOnClickListener { showDatePicker(etBirthdate) }
        etHiredate.setOnClickListener { showDatePicker(etHiredate) }
    }

    private fun showDatePicker(target: EditText) {
        val cal = Calendar.getInstance()
        // The dialog always opens on today's date, not on the date already in the field. Its month
        // is zero-based, so month 0 and day 3 are written as "-01-03".
        DatePickerDialog(requireContext(), { _, year, month, day ->
            target.setText(String.format("%04d-%02d-%02d", year, month + 1, day))
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * The dialog items are built from depts in the same order, so row w is depts[w]. pickIdent and
     * pickPosit follow the same pattern with their own list and id field.
     */
    private fun pickDept() {
        if (!optionsLoaded) { toast("选项加载中，请稍候"); return }
        if (depts.isEmpty()) { toast("部门列表为空，请先创建部门"); return }
        val names = depts.map { it.deptname }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle("选择部门")
            .setItems(names) { _, w ->
                deptid = depts[w].deptid
                tvDept.text = depts[w].deptname
                // ★ 选中后改变文字颜色
                tvDept.setTextColor(resources.getColor(R.color.text_primary, null))
            }
            .setNegativeButton("取消", null).show()
    }

    private fun pickIdent() {
        if (!optionsLoaded) { toast("选项加载中，请稍候"); return }
        if (idents.isEmpty()) { toast("身份列表为空"); return }
        val names = idents.map { it.identname }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle("选择身份")
            .setItems(names) { _, w ->
                identid = idents[w].identid
                tvIdent.text = idents[w].identname
                tvIdent.setTextColor(resources.getColor(R.color.text_primary, null))
            }
            .setNegativeButton("取消", null).show()
    }

    private fun pickPosit() {
        if (!optionsLoaded) { toast("选项加载中，请稍候"); return }
        if (posits.isEmpty()) { toast("职务列表为空"); return }
        val names = posits.map { it.positname }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle("选择职务")
            .setItems(names) { _, w ->
                positid = posits[w].positid
                tvPosit.text = posits[w].positname
                tvPosit.setTextColor(resources.getColor(R.color.text_primary, null))
            }
            .setNegativeButton("取消", null).show()
    }

    /**
     * Runs only after the option lists have loaded. The text fields are filled only for an HTTP
     * success with code 200 and data. A non-200 code shows the server message.
     */
    private fun loadEmployee() {
        lifecycleScope.launch {
            try {
                val token = authToken(requireContext())
                val response = RetrofitClient.instance.getOneEmployee(token, empid)
                val result = response.body()
                if (response.isSuccessful && result != null) {
                    if (result.code == 200 && result.data != null) {
                        val e = result.data

                        etEmpno.setText(e.empno)
                        etEmpname.setText(e.empname)

                        // ★ 直接赋值并设置文本和颜色
                        deptid = e.deptid
                        identid = e.identid
                        positid = e.positid

                        // 设置部门文本
                        val selectedDept = depts.firstOrNull { it.deptid == e.deptid }
                        // The name comes from the loaded list first, then from the record, then a
                        // placeholder. For example, if deptid 5 is missing from depts and the
                        // record has no deptname, the placeholder is shown but deptid stays 5, so
                        // save still accepts it.
                        tvDept.text = selectedDept?.deptname ?: e.deptname ?: "请选择部门"

                        // 设置身份文本
                        val selectedIdent = idents.firstOrNull { it.identid == e.identid }
                        tvIdent.text = selectedIdent?.identname ?: e.identname ?: "请选择身份"

                        // 设置职务文本
                        val selectedPosit = posits.firstOrNull { it.positid == e.positid }
                        tvPosit.text = selectedPosit?.positname ?: e.positname ?: "请选择职务"

                        // ★ 设置文本颜色
                        tvDept.setTextColor(resources.getColor(R.color.text_primary, null))
                        tvIdent.setTextColor(resources.getColor(R.color.text_primary, null))
                        tvPosit.setTextColor(resources.getColor(R.color.text_primary, null))

                        // A null gender becomes 0, and values outside the three spinner entries
                        // are clamped, so 7 selects position 2.
                        spinnerGender.setSelection((e.gender ?: 0).coerceIn(0, 2))
                        etIdcardno.setText(e.idcardno ?: "")
                        etBirthdate.setText(e.birthdate ?: "")
                        etHiredate.setText(e.hiredate ?: "")
                        // Only a status of 1 selects position 0. Any other value, including null,
                        // selects position 1, which save then sends back as 0. can_login works the
                        // same way.
                        spinnerStatus.setSelection(if (e.status == 1) 0 else 1)
                        spinnerCanLogin.setSelection(if (e.can_login == 1) 0 else 1)
                        etRemark.setText(e.remark ?: "")
                    } else {
                        toast(result.message)
                    }
                }
            } catch (e: Exception) {
                toast("加载失败: ${e.message}")
            }
        }
    }

    /**
     * All input is read and checked on the main thread before the coroutine starts. The checks run
     * in form order and stop at the first failure with its own toast.
     */
    private fun save() {
        val empnoStr = etEmpno.text.toString().trim()
        val empnameStr = etEmpname.text.toString().trim()

        if (empnoStr.isEmpty()) { toast("请输入工号"); return }
        if (empnameStr.isEmpty()) { toast("请输入姓名"); return }
        if (deptid <= 0) { toast("请选择部门"); return }
        if (identid <= 0) { toast("请选择身份"); return }
        if (positid <= 0) { toast("请选择职务"); return }

        val genderVal: Int = spinnerGender.selectedItemPosition
        // Turns the spinner position back into the stored flag: position 0 gives 1, anything else
        // gives 0.
        val statusVal: Int = if (spinnerStatus.selectedItemPosition == 0) 1 else 0
        val canLoginVal: Int = if (spinnerCanLogin.selectedItemPosition == 0) 1 else 0
        val idcardnoStr = etIdcardno.text.toString().trim()
        val birthdateStr = etBirthdate.text.toString().trim()
        val hiredateStr = etHiredate.text.toString().trim()
        val remarkStr = etRemark.text.toString().trim()

        lifecycleScope.launch {
            try {
                val token = authToken(requireContext())
                // An update is addressed by empid and carries no employee number; an add sends the
                // trimmed number in its place. Every other field is passed in the same order to
                // both calls.
                val response = if (isEdit) {
                    RetrofitClient.instance.updateEmployee(
                        token, empid, empnameStr, deptid, identid, positid,
                        statusVal, canLoginVal, genderVal, idcardnoStr,
                        birthdateStr, hiredateStr, remarkStr
                    )
                } else {
                    RetrofitClient.instance.addEmployee(
                        token, empnoStr, empnameStr, deptid, identid, positid,
                        statusVal, canLoginVal, genderVal, idcardnoStr,
                        birthdateStr, hiredateStr, remarkStr
                    )
                }
                val res = response.body()
                // A successful response with code 200 closes the screen. Any other code shows the
                // server message. A failed HTTP status or an empty body shows a generic network
                // error.
                if (response.isSuccessful && res != null) {
                    if (res.code == 200) {
                        toast(if (isEdit) "更新成功" else "添加成功")
                        parentFragmentManager.popBackStack()
                    } else {
                        toast(res.message)
                    }
                } else {
                    toast("网络错误")
                }
            } catch (e: Exception) {
                toast("保存失败: ${e.message}")
            }
        }
    }

    /**
     * Takes a nullable message so that server message fields can be passed in directly.
     */
    private fun toast(msg: String?) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    private lateinit var llImportExport: LinearLayout
    private lateinit var btnImport: Button
    private lateinit var btnExport: Button
    /**
     * Tags the chooser request so onActivityResult can tell its own result apart from others.
     */
    private val FILE_PICK_CODE = 1001

    private fun pickExcelFile() {
        // The MIME type limits the chooser to .xlsx spreadsheets, and CATEGORY_OPENABLE asks only
        // for content that can be opened as a stream.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        startActivityForResult(Intent.createChooser(intent, "选择 Excel 文件"), FILE_PICK_CODE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on this fragment's request code, an OK result and an intent that carries a
        // content URI.
        if (requestCode == FILE_PICK_CODE && resultCode == android.app.Activity.RESULT_OK && data != null) {
            data.data?.let { uploadExcel(it) }
        }
    }

    private fun uploadExcel(uri: Uri) {
        // The name is made unique with the current time in milliseconds. The file is created
        // before the coroutine starts, so the finally block can delete it on every path.
        val file = File(requireContext().cacheDir, "upload_${System.currentTimeMillis()}.xlsx")

        lifecycleScope.launch {
            try {
                // Copying the picked file is blocking I/O, so it runs on the IO dispatcher, and a
                // file that cannot be opened or read fails like the upload itself.
                val resolver = requireContext().contentResolver
                withContext(Dispatchers.IO) {
                    val inputStream = resolver.openInputStream(uri)
                    // If the resolver returns no stream, nothing is copied.
                    inputStream?.use { input ->
                        FileOutputStream(file).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
                val requestFile = file.asRequestBody("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".toMediaTypeOrNull())
                // The server receives the copy under the form field name "file", with the cached
                // file name.
                val part = MultipartBody.Part.createFormData("file", file.name, requestFile)
                val token = authToken(requireContext())
                val response = RetrofitClient.instance.importEmployees(token, part)
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    toast("网络错误")
                    return@launch
                }
                // 200 reports the imported count and leaves the screen. 409 walks through the
                // duplicate employee numbers. Any other code shows the server message.
                when (body.code) {
                    200 -> {
                        val count = body.data?.count ?: 0
                        toast("导入成功：$count 条")
                        parentFragmentManager.popBackStack()
                    }
                    409 -> {
                        // ★ 用对话框逐个显示重复工号
                        val list = body.data?.duplicate ?: emptyList()
                        showDuplicatesOneByOne(list)
                    }
                    else -> toast(body.message)
                }
            } catch (e: Exception) {
                toast("导入失败: ${e.message}")
            } finally {
                // The copy is only needed for the upload.
                file.delete()
            }
        }
    }

    /**
     * Shows the duplicates one dialog at a time. The local showNext function reads the shared
     * index. "Continue" increments it and calls showNext again; "Exit" just closes the dialog.
     * With three entries the counters read 1 / 3, 2 / 3 and 3 / 3, and then a summary dialog
     * reports 3.
     */
    private fun showDuplicatesOneByOne(list: List<String>) {
        // A 409 without a list still tells the user that duplicates blocked the import.
        if (list.isEmpty()) {
            toast("导入失败：存在重复工号")
            return
        }

        var index = 0
        fun showNext() {
            if (index >= list.size) {
                AlertDialog.Builder(requireContext())
                    .setTitle("提示")
                    .setMessage("共 ${list.size} 条重复。请整理 Excel 后重新导入。\n本次未导入任何数据。")
                    .setPositiveButton("知道了", null)
                    .show()
                return
            }

            val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_import_duplicate, null)
            val msg = list[index]
            view.findViewById<TextView>(R.id.tv_msg).text = msg
            view.findViewById<TextView>(R.id.tv_counter).text = "${index + 1} / ${list.size}"

            // The dialog cannot be cancelled, so it can only be left through "Continue" or "Exit".
            val dialog = AlertDialog.Builder(requireContext())
                .setTitle("工号重复")
                .setView(view)
                .setPositiveButton("继续") { _, _ ->
                    index++
                    showNext()
                }
                .setNegativeButton("退出", null)
                .setCancelable(false)
                .create()

            dialog.show()
        }

        showNext()
    }

    private fun exportExcel() {
        lifecycleScope.launch {
            try {
                val token = authToken(requireContext())
                val response = RetrofitClient.instance.exportEmployees(token)
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    // The HTTP status code is included so a failed export can be told apart from
                    // an empty reply.
                    toast("导出失败：${response.code()}")
                    return@launch
                }
                // The Downloads directory is created if it is missing. The time in milliseconds in
                // the file name keeps each export from overwriting an earlier one.
                val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!downloads.exists()) downloads.mkdirs()
                val outFile = File(downloads, "employees_${System.currentTimeMillis()}.xlsx")

                withContext(Dispatchers.IO) {
                    FileOutputStream(outFile).use { out ->
                        body.use { it.byteStream().copyTo(out) }
                    }
                }
                toast("已导出到下载目录：${outFile.name}")
            } catch (e: Exception) {
                toast("导出失败: ${e.message}")
            }
        }
    }
}
