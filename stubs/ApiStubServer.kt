// Stand-in for the app's HTTP API server, which can't be had here: a small working replacement that
// serves under /main_api/api/ the endpoints that the screens call, as shared/JOBS.md gives them. State
// lives in memory per organisation; okhttp's MockWebServer does the HTTP work and Apache POI reads and
// writes the .xlsx files of the import and export. send_code, login_verify, login_one_key and
// check_machine are not served.
package stubs

import com.google.gson.Gson
import com.lansarix.world.network.model.DepartmentItem
import com.lansarix.world.network.model.EmployeeListItem
import com.lansarix.world.network.model.EmployeePageData
import com.lansarix.world.network.model.LoginData
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.URLDecoder
import java.util.UUID

class ApiStubServer : Dispatcher() {

    private class Account(val phone: String, val password: String, val org: Org)

    private class Org(val orgid: Int) {
        val depts = sortedMapOf<Int, DepartmentItem>()
        val positions = sortedMapOf<Int, String>()
        val identities = sortedMapOf<Int, String>()
        val employees = sortedMapOf<Int, EmployeeListItem>()
    }

    private val gson = Gson()
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private var nextId = 1

    /** Starts the server on this machine and answers the base URL that the app takes. */
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}/main_api/"
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val body = request.body.readByteArray()
        val p = url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }.toMutableMap()
        if (request.getHeader("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")) {
            for (pair in String(body).split('&').filter { it.isNotEmpty() }) {
                val kv = pair.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }
                p[kv[0]] = kv.getOrElse(1) { "" }
            }
        }
        val name = url.encodedPath.removePrefix("/main_api/api/")
        when (name) {
            "register.php" -> return register(p)
            "login.php" -> {
                val account = accounts[p["phone"]]
                if (account == null || account.password != p["password"]) return fail(401, "手机号或密码错误")
                return ok(login(account))
            }
        }
        val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
        val account = tokens[token] ?: return fail(401, "登录已失效，请重新登录")
        val org = account.org
        return when (name) {
            "logout.php" -> { tokens.remove(token); ok(null) }

            "get_departments.php" -> ok(org.depts.values.toList())
            "add_department.php" -> {
                val parentid = p.int("parentid")
                if (parentid != 0 && parentid !in org.depts) return fail(404, "上级部门不存在")
                val deptid = nextId++
                org.depts[deptid] = DepartmentItem(deptid, org.orgid, parentid, p["deptname"].orEmpty())
                ok(mapOf("deptid" to deptid))
            }
            "update_department.php" -> {
                val dept = org.depts[p.int("deptid")] ?: return fail(404, "部门不存在")
                val parentid = p.int("parentid")
                if (parentid != 0 && parentid !in org.depts) return fail(404, "上级部门不存在")
                org.depts[dept.deptid] = dept.copy(parentid = parentid, deptname = p["deptname"].orEmpty())
                ok(null)
            }
            "delete_department.php" -> {
                val deptid = p.int("deptid")
                if (deptid !in org.depts) return fail(404, "部门不存在")
                if (org.depts.values.any { it.parentid == deptid }) return fail(400, "请先删除下级部门")
                org.depts.remove(deptid)
                ok(null)
            }

            "get_positions.php" -> ok(names(org, org.positions, "positid", "positname"))
            "add_position.php" -> addName(org.positions, "positid", p["positname"])
            "update_position.php" -> updateName(org.positions, p.int("positid"), p["positname"])
            "delete_position.php" -> deleteName(org.positions, p.int("positid"))
            "get_identities.php" -> ok(names(org, org.identities, "identid", "identname"))
            "add_identity.php" -> addName(org.identities, "identid", p["identname"])
            "update_identity.php" -> updateName(org.identities, p.int("identid"), p["identname"])
            "delete_identity.php" -> deleteName(org.identities, p.int("identid"))

            "get_employees.php" -> getEmployees(org, p)
            "get_one_employee.php" -> {
                val e = org.employees[p.int("empid")] ?: return fail(404, "人员不存在")
                ok(joined(org, e))
            }
            "add_employee.php" -> {
                val empno = p["empno"].orEmpty()
                if (empno.isEmpty()) return fail(400, "请输入工号")
                if (org.employees.values.any { it.empno == empno }) return fail(409, "工号 $empno 已存在")
                val empid = nextId++
                org.employees[empid] = employee(empid, org.orgid, empno, p)
                ok(mapOf("empid" to empid))
            }
            "update_employee.php" -> {
                val e = org.employees[p.int("empid")] ?: return fail(404, "人员不存在")
                org.employees[e.empid] = employee(e.empid, org.orgid, e.empno, p)
                ok(null)
            }
            "delete_employee.php" -> {
                if (org.employees.remove(p.int("empid")) == null) return fail(404, "人员不存在")
                ok(null)
            }
            "import_employees.php" -> importEmployees(org, request, body)
            "export_employees.php" -> exportEmployees(org)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun register(p: Map<String, String>): MockResponse {
        val phone = p["phone"].orEmpty()
        if (p["orgname"].isNullOrEmpty() || phone.isEmpty() || p["password"].isNullOrEmpty()) return fail(400, "请填写完整信息")
        if (p["password"] != p["confirm_password"]) return fail(400, "两次输入的密码不一致")
        if (phone in accounts) return fail(409, "该手机号已注册")
        val account = Account(phone, p["password"]!!, Org(nextId++))
        accounts[phone] = account
        return ok(login(account))
    }

    private fun login(account: Account): LoginData {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return LoginData(token, account.org.orgid.toString(), account.phone, account.phone, account.org.orgid)
    }

    private fun names(org: Org, table: Map<Int, String>, idKey: String, nameKey: String) =
        table.map { (id, name) -> mapOf(idKey to id, "orgid" to org.orgid, nameKey to name) }

    private fun addName(table: MutableMap<Int, String>, idKey: String, name: String?): MockResponse {
        if (name.isNullOrEmpty()) return fail(400, "名称不能为空")
        val id = nextId++
        table[id] = name
        return ok(mapOf(idKey to id))
    }

    private fun updateName(table: MutableMap<Int, String>, id: Int, name: String?): MockResponse {
        if (id !in table) return fail(404, "记录不存在")
        if (name.isNullOrEmpty()) return fail(400, "名称不能为空")
        table[id] = name
        return ok(null)
    }

    private fun deleteName(table: MutableMap<Int, String>, id: Int): MockResponse =
        if (table.remove(id) == null) fail(404, "记录不存在") else ok(null)

    private fun getEmployees(org: Org, p: Map<String, String>): MockResponse {
        val deptid = p.int("deptid")
        val depts = mutableSetOf(deptid)
        // include_sub=1 takes the department and every one below it
        if (p.int("include_sub") == 1) {
            var added = true
            while (added) added = depts.addAll(org.depts.values.filter { it.parentid in depts }.map { it.deptid })
        }
        val status = p["status"]?.toIntOrNull() ?: -1
        val found = org.employees.values.filter {
            it.empno.contains(p["empno"].orEmpty()) && it.empname.contains(p["empname"].orEmpty()) &&
                (status == -1 || it.status == status) && (deptid == 0 || it.deptid in depts)
        }
        val size = p.int("page_size").coerceAtLeast(1)
        val page = p.int("page").coerceAtLeast(1)
        val list = found.drop((page - 1) * size).take(size).map { joined(org, it) }
        return ok(EmployeePageData(list, found.size, page, size, maxOf(1, (found.size + size - 1) / size)))
    }

    private fun importEmployees(org: Org, request: RecordedRequest, body: ByteArray): MockResponse {
        val boundary = request.getHeader("Content-Type").orEmpty().substringAfter("boundary=", "")
        val reader = MultipartReader(Buffer().write(body), boundary)
        var rows: List<Map<String, String>>? = null
        while (true) {
            val part = reader.nextPart() ?: break
            if (part.headers["Content-Disposition"].orEmpty().contains("name=\"file\"")) {
                val formatter = DataFormatter()
                rows = XSSFWorkbook(part.body.inputStream()).use { book ->
                    book.getSheetAt(0).drop(1).map { row ->
                        COLUMNS.withIndex().associate { (i, column) -> column to formatter.formatCellValue(row.getCell(i)).trim() }
                    }.filter { it["empno"]!!.isNotEmpty() }
                }
            }
        }
        if (rows == null) return fail(400, "请上传文件")
        val duplicate = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        rows.forEachIndexed { i, row ->
            val empno = row["empno"]!!
            if (org.employees.values.any { it.empno == empno }) duplicate.add("第 ${i + 2} 行：工号 $empno 已存在")
            else if (!seen.add(empno)) duplicate.add("第 ${i + 2} 行：工号 $empno 在文件中重复")
        }
        if (duplicate.isNotEmpty()) return respond(409, "存在重复工号，未导入", mapOf("duplicate" to duplicate))
        for (row in rows) {
            val empid = nextId++
            org.employees[empid] = employee(empid, org.orgid, row["empno"]!!, row)
        }
        return ok(mapOf("count" to rows.size))
    }

    private fun exportEmployees(org: Org): MockResponse {
        val out = ByteArrayOutputStream()
        XSSFWorkbook().use { book ->
            val sheet = book.createSheet("employees")
            val header = sheet.createRow(0)
            COLUMNS.forEachIndexed { i, column -> header.createCell(i).setCellValue(column) }
            org.employees.values.forEachIndexed { r, e ->
                val row = sheet.createRow(r + 1)
                listOf(e.empno, e.empname, e.deptid, e.identid, e.positid, e.status, e.can_login, e.gender,
                    e.idcardno, e.birthdate, e.hiredate, e.remark)
                    .forEachIndexed { i, value -> row.createCell(i).setCellValue(value?.toString().orEmpty()) }
            }
            book.write(out)
        }
        return MockResponse()
            .setHeader("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            .setBody(Buffer().write(out.toByteArray()))
    }

    private fun employee(empid: Int, orgid: Int, empno: String, p: Map<String, String>) = EmployeeListItem(
        empid, orgid, empno, p["empname"].orEmpty(), p.int("status"), p.int("can_login"), p.int("deptid"),
        p.int("identid"), p.int("positid"), p.int("gender"), p["idcardno"], p["birthdate"], p["hiredate"],
        p["remark"], null, null, null)

    private fun joined(org: Org, e: EmployeeListItem) = e.copy(
        deptname = org.depts[e.deptid]?.deptname, identname = org.identities[e.identid],
        positname = org.positions[e.positid])

    private fun Map<String, String>.int(key: String) = this[key]?.toIntOrNull() ?: 0

    private fun ok(data: Any?) = respond(200, "success", data)

    private fun fail(code: Int, message: String) = respond(code, message, null)

    private fun respond(code: Int, message: String, data: Any?) = MockResponse()
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(mapOf("code" to code, "message" to message, "data" to data)))

    companion object {
        /** The columns that the export writes and the import reads, in order, named as the form fields. */
        val COLUMNS = listOf("empno", "empname", "deptid", "identid", "positid", "status", "can_login", "gender",
            "idcardno", "birthdate", "hiredate", "remark")

        /** One server for the whole JVM, started on first use, with the app pointed at it. */
        val url: String by lazy {
            ApiStubServer().start().also { System.setProperty("world.api.url", it) }
        }
    }
}
