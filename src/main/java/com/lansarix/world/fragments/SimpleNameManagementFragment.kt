/*
 * Runs one shared list screen around a subclass's layout, list id, label and four API calls.
 * onCreateView wires the back and add buttons and the list, then loadItems fills items. Adding and
 * renaming share one dialog and deleting uses a confirmation; each ends in done, which toasts,
 * closes the dialog if there is one and reloads. Every call goes through request, which adds the
 * bearer token and runs on the fragment's lifecycleScope.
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
import com.lansarix.world.network.BaseResponse
import com.lansarix.world.network.EmptyData
import com.lansarix.world.utils.authToken
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * A plain list of names (positions, identities) with add, rename and delete. Like the department
 * screen, every change is followed by a full reload from the server.
 */
abstract class SimpleNameManagementFragment<T> : Fragment() {

    /**
     * The layout must hold iv_back, iv_add and the RecyclerView found under listId.
     */
    protected abstract val layoutId: Int
    protected abstract val listId: Int
    /** 职务 / 身份, used in the dialog titles and the empty-name toast */
    protected abstract val label: String

    protected abstract fun nameOf(item: T): String
    protected abstract suspend fun load(token: String): Response<BaseResponse<List<T>>>
    /**
     * Any body type is accepted here, since request reads only code and message and done ignores
     * the data.
     */
    protected abstract suspend fun add(token: String, name: String): Response<out BaseResponse<*>>
    protected abstract suspend fun update(token: String, item: T, name: String): Response<BaseResponse<EmptyData>>
    protected abstract suspend fun delete(token: String, item: T): Response<BaseResponse<EmptyData>>

    /**
     * The one list the adapter reads; only loadItems changes it, always replacing it whole.
     */
    private val items = mutableListOf<T>()
    private lateinit var adapter: NameAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(layoutId, container, false)

        // Back works only when this screen was added with a back-stack entry.
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener { parentFragmentManager.popBackStack() }
        view.findViewById<ImageView>(R.id.iv_add).setOnClickListener { showNameDialog(null) }

        val rv = view.findViewById<RecyclerView>(listId)
        rv.layoutManager = LinearLayoutManager(requireContext())
        adapter = NameAdapter()
        rv.adapter = adapter

        // Runs for every new view, so coming back to the screen refetches the list.
        loadItems()
        return view
    }

    private fun loadItems() {
        request("加载失败", { load(it) }) { data ->
            items.clear()
            // A null list from the server shows as empty; notifyDataSetChanged because the whole
            // list was replaced.
            items.addAll(data ?: emptyList())
            adapter.notifyDataSetChanged()
        }
    }

    /** Adds a new entry when item is null and renames item otherwise. */
    private fun showNameDialog(item: T?) {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_simple_name_edit, null)
        val etName = dialogView.findViewById<EditText>(R.id.et_name)
        // Renaming starts from the current name; adding starts blank.
        if (item != null) etName.setText(nameOf(item))

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(if (item == null) "新增$label" else "编辑$label")
            .setView(dialogView)
            .setPositiveButton("确定", null)
            .setNegativeButton("取消", null)
            .create()

        // As in the department dialog, the dialog stays open until a request succeeds.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // A name of only spaces trims to empty and is rejected, leaving the dialog open.
                val name = etName.text.toString().trim()
                if (name.isEmpty()) {
                    Toast.makeText(context, "请输入${label}名称", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // item is captured when the dialog is built, so each dialog either adds or renames
                // one fixed entry.
                if (item == null) {
                    request("添加失败", { add(it, name) }) { done("添加成功", dialog) }
                } else {
                    request("更新失败", { update(it, item, name) }) { done("更新成功", dialog) }
                }
            }
        }
        dialog.show()
    }

    private fun showDeleteConfirm(item: T) {
        AlertDialog.Builder(requireContext())
            .setTitle("删除确认")
            .setMessage("确定要删除「${nameOf(item)}」吗？")
            .setPositiveButton("确定") { _, _ ->
                request("删除失败", { delete(it, item) }) { done("删除成功", null) }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Shared end of add, rename and delete; dialog is null for delete, whose confirmation closes
     * by itself.
     */
    private fun done(message: String, dialog: AlertDialog?) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        dialog?.dismiss()
        // The list is refetched rather than edited in place, so it shows what the server now
        // returns.
        loadItems()
    }

    /**
     * Sends one request with the stored token. Only a successful HTTP status with a body code of
     * 200 reaches onSuccess; otherwise the server's message or the error is shown.
     */
    private fun <D> request(failure: String, call: suspend (String) -> Response<out BaseResponse<out D>>, onSuccess: (D?) -> Unit) {
        // Tied to the fragment's lifecycle, so the coroutine is cancelled when the fragment is
        // destroyed.
        lifecycleScope.launch {
            try {
                // authToken reads the stored token anew for each request and adds the Bearer
                // prefix.
                val response = call(authToken(requireContext()))
                val resp = response.body()
                if (response.isSuccessful && resp != null) {
                    if (resp.code == 200) {
                        // data may be null even with code 200, which is why onSuccess takes D?.
                        onSuccess(resp.data)
                    } else {
                        Toast.makeText(context, resp.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "$failure: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    inner class NameAdapter : RecyclerView.Adapter<NameAdapter.VH>() {

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tv_name)
            val ivEdit: ImageView = view.findViewById(R.id.iv_edit)
            val ivDelete: ImageView = view.findViewById(R.id.iv_delete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_simple_name, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            // The listeners capture this position's item at bind time; the notifyDataSetChanged
            // after each reload binds them again.
            val item = items[position]
            holder.tvName.text = nameOf(item)
            holder.ivEdit.setOnClickListener { showNameDialog(item) }
            holder.ivDelete.setOnClickListener { showDeleteConfirm(item) }
        }

        override fun getItemCount() = items.size
    }
}
