/*
 * Robolectric tests that drive the group and list screens against a local HongBaoServer, whose URL
 * goes into the hongbao.server property before any screen creates its NetModel. Replies come from
 * network threads through the main looper, so checks go through await, which idles the looper and
 * polls for a value every 10 ms for up to 300 tries.
 */
package com.ralreza.prototype.hongbaolist

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.ralreza.prototype.hongbaogroups.HongBaoGroupActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import stubs.HongBaoServer

@RunWith(RobolectricTestRunner::class)
class HongBaoTest {

    private val now = (System.currentTimeMillis() / 1000).toInt()
    /**
     * Group 1 ends in ten minutes and group 2 ended a minute ago; packets 1 to 5 all belong to
     * group 1, each with amount 100 and count 1.
     */
    private val server = HongBaoServer(listOf(group(1, now + 600), group(2, now - 60)), (1..5).map(::hongBao).toMutableList())
    private val groups = Robolectric.buildActivity(HongBaoGroupActivity::class.java, Intent().putExtra("arg_base_route", byteArrayOf()))
    private val list = Robolectric.buildActivity(HongBaoListActivity::class.java, Intent().putExtra(HongBaoListFragment.ARG_HONGBAO_GROUP, group(1, now).toByteArray()))

    init {
        System.setProperty("hongbao.server", server.url)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun groupsAreListed() {
        val texts = rows(groups.setup().get(), 2).map { it.text }
        assertTrue(texts == listOf("1 600s", "2 -60s") || texts == listOf("1 599s", "2 -61s"))
    }

    @Test
    fun tapOpensListWithGroupAndRouteOrShowsError() {
        val rows = rows(groups.setup().get(), 2)
        rows[0].performClick()
        assertTrue(opened().hasRight())
        rows[1].performClick()
        assertFalse(opened().hasRight())
        server.stop()
        rows[0].performClick()
        await { getTextOfLatestToast() }
        // With the server stopped, the tap only produces an error toast and starts no list screen.
        assertNull(shadowOf(groups.get()).nextStartedActivity)
    }

    @Test
    fun moreAppendsTheNextPageOnce() {
        // Five rows: the two buttons and the first page, packets 5, 4 and 3.
        val more = listRows()[0]
        more.performClick()
        // The second tap hits the in-flight guard, so only packets 2 and 1 are appended.
        more.performClick()
        Thread.sleep(300)
        assertEquals(listOf(5, 4, 3, 2, 1), rows(list.get(), 7).drop(2).map { it.tag })
    }

    @Test
    fun grabShowsAmountThenError() {
        val hongBao = listRows()[2]
        // Packet 5 holds 100 over one share, so the first grab wins 100 and leaves its count at 0.
        hongBao.performClick()
        toast("won 100")
        hongBao.performClick()
        toast("nothing left")
    }

    @Test
    fun latestPutsNewestOnTop() {
        val latest = listRows()[1]
        // Child 2 carries id 5 and no higher id exists, so the server answers with an error.
        latest.performClick()
        toast("nothing newer")
        server.hongBaos += hongBao(6)
        latest.performClick()
        // Packet 6 is inserted at index 2, which gives six rows.
        assertEquals(6, rows(list.get(), 6)[2].tag)
    }

    @Test
    fun destroyedScreenGetsNoResult() {
        listRows()[1].performClick()
        // Destroying the screen detaches the presenter, so the pending reply is cancelled and no
        // toast appears.
        list.destroy()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(getTextOfLatestToast())
    }

    private fun opened() = await { shadowOf(groups.get()).nextStartedActivity }.run {
        assertTrue(hasExtra("arg_base_route"))
        HongBaoGroup.parseFrom(getByteArrayExtra(HongBaoListFragment.ARG_HONGBAO_GROUP))
    }

    private fun listRows() = rows(list.setup().get(), 5)

    private fun rows(activity: Activity, count: Int) = await {
        val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (0 until layout.childCount).map { layout.getChildAt(it) as TextView }.takeIf { it.size == count }
    }

    private fun toast(text: String) = await { getTextOfLatestToast()?.takeIf { it == text } }

    private fun group(id: Int, endTime: Int) = HongBaoGroup.newBuilder().setId(id).setName("$id").setEndTime(endTime).build()

    private fun hongBao(id: Int) = HongBao.newBuilder().setId(id).setGroupId(1).setAmount(100).setCount(1).build()

    private fun <T> await(get: () -> T?): T {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        error("no result")
    }
}
