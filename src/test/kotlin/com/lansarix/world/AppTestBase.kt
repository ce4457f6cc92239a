/*
 * Holds the helpers every UI test shares: waiting on the app's network calls while draining the
 * main looper, typing and clicking in views, reading toasts and dialogs, laying out RecyclerView
 * rows, following started activities, and setting up a signed-in user on a new organisation. The
 * waits count calls on the OkHttpClient inside RetrofitClient, so they cover only requests the app
 * sends through that client.
 */
package com.lansarix.world

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.lansarix.world.network.RetrofitClient
import com.lansarix.world.network.model.LoginData
import com.lansarix.world.utils.TokenManager
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.ApiStubServer

/** Runs the app under Robolectric against the API server in stubs/, as a user taps through it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    @Before
    fun pointAtStubServer() {
        // Touching ApiStubServer makes it initialise before the test body runs; the value itself
        // is discarded.
        ApiStubServer.url
    }

    /** Runs the main looper until every request that the app has sent has come back. */
    fun idle() = waitUntil("the app's requests") { true }

    /** Runs the main looper until every request of the app has come back and cond holds. */
    fun waitUntil(what: String, cond: () -> Boolean) {
        // Gives up after 15 seconds, naming what was awaited and the last toast.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            // Sampled before idling as well as after: a call that finishes during idle hands its
            // result back through the main looper, so both counts must be zero on the same pass.
            val answered = inFlight() == 0
            shadowOf(Looper.getMainLooper()).idle()
            if (answered && inFlight() == 0 && cond()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what (last toast: ${toast()})" }
            Thread.sleep(10)
        }
    }

    /**
     * Running plus queued calls on RetrofitClient's dispatcher.
     */
    private fun inFlight() = calls.runningCallsCount() + calls.queuedCallsCount()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun waitToast(text: String) = waitUntil("toast $text") { toast() == text }

    fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun AlertDialog.ok() = getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }

    /**
     * Each click idles afterwards, so a toast or dialog it causes is already there for the next
     * line to read.
     */
    fun View.click(id: Int = View.NO_ID) = (if (id == View.NO_ID) this else findViewById<View>(id)).performClick().also { idle() }

    fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun RecyclerView.row(position: Int): View {
        // A fixed 1080 by 20000 layout gives every row a view holder; without it
        // findViewHolderForAdapterPosition returns null for rows never laid out.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun RecyclerView.names(id: Int) = (0 until adapter!!.itemCount).map { row(it).text(id) }

    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        // Fails with the started component when the app opened a different activity.
        check(intent.component!!.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Registers a new organisation through the app's API client. */
    fun newOrganisation(): LoginData = runBlocking {
        // Counts up from 13800000000 so each call registers a new phone; the third call in a run
        // uses 13800000002.
        val phone = (13_800_000_000L + phones++).toString()
        RetrofitClient.instance.register("机构$phone", "M-$phone", phone, "secret1", "secret1").body()!!.data!!
    }

    /** A signed-in user starting the app: the launcher goes straight on to MainActivity. */
    fun openMain(): MainActivity {
        val login = newOrganisation()
        // With these saved, LoginActivity forwards at once, and next picks up the MainActivity it
        // started.
        TokenManager(RuntimeEnvironment.getApplication()).saveLoginInfo(login.token, login.userId, login.userName, login.orgid)
        val main = next(Robolectric.buildActivity(LoginActivity::class.java).setup().get(), MainActivity::class.java)
        idle()
        return main
    }

    /**
     * The fragment now in the tab container; fails if none is shown.
     */
    val MainActivity.screen: Fragment get() = supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    val MainActivity.view: View get() = screen.requireView()

    companion object {
        // One counter for the whole run, shared by every subclass, so phones never repeat between
        // tests.
        private var phones = 0L

        /** The dispatcher of RetrofitClient's own (private) OkHttpClient, which holds the app's calls in flight. */
        private val calls = (RetrofitClient::class.java.getDeclaredField("okHttpClient")
            .apply { isAccessible = true }.get(null) as OkHttpClient).dispatcher
    }
}
