/*
 * Shows the red packets of one group and lets the user page through them, fetch a newer one and
 * grab one. The layout holds two fixed buttons, more and latest, then one button per packet tagged
 * with its id. Each presenter call posts a HongBaoRequest through NetModel, parses the reply on
 * the network thread and sends the value or exception through YHandler, so handleMessage reaches
 * the view on the main thread. attach must come before the first reply.
 */
package com.ralreza.prototype.hongbaolist

import android.os.Bundle
import android.os.Message
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.ralreza.prototype.data.proto.RouteProto
import com.ralreza.prototype.exception.ApiException
import com.ralreza.prototype.network.*
import com.ralreza.prototype.ui.base.BaseFragment
import java.io.Serializable

class HongBaoListFragment : BaseFragment(), HongBaoListContact.View {

    companion object {
        const val ARG_HONGBAO_GROUP = "arg_hongbao_group"

        /**
         * The group must be serialized HongBaoGroup bytes, because onCreate casts it to ByteArray
         * and parses it.
         */
        fun newInstance(route: RouteProto.Route?, group: Serializable?) = HongBaoListFragment().apply {
            arguments = Bundle().apply { putSerializable(ARG_HONGBAO_GROUP, group) }
        }
    }

    private val presenter = HongBaoListPresenter(NetModel(), YHandler())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val groupId = HongBaoGroup.parseFrom(arguments.getSerializable(ARG_HONGBAO_GROUP) as ByteArray).id
        layout.addView(button("more") { presenter.getList(groupId, false) })
        // Passes the id tagged on child 2, which is the newest packet shown, or 0 when the list is
        // empty.
        layout.addView(button("latest") { presenter.getLatest(groupId, layout.getChildAt(2)?.tag as Int? ?: 0) })
        presenter.attach(this)
        presenter.getList(groupId, true)
    }

    override fun onDestroy() {
        presenter.detach()
        super.onDestroy()
    }

    override fun onGetList(append: Boolean, hongBaoList: List<HongBao>?, exception: Exception?) {
        // A fresh page with data replaces every row after the two buttons; for example, 7 children
        // lose 5 from index 2. On failure the old rows stay.
        if (!append && hongBaoList != null) layout.removeViews(2, layout.childCount - 2)
        hongBaoList?.forEach { layout.addView(item(it)) }
        show(exception?.message)
    }

    override fun onQiangResult(response: QiangHongBaoResponse?, exception: Exception?) = show(response?.let { "won ${it.amount}" } ?: exception?.message)

    override fun onGetLatestHongBao(hongbao: HongBao?, exception: Exception?) {
        hongbao?.let { layout.addView(item(it), 2) }
        show(exception?.message)
    }

    private fun item(hongBao: HongBao) = button("#${hongBao.id} ${hongBao.amount}/${hongBao.count}") { presenter.qiang(hongBao.id) }.apply { tag = hongBao.id }
}

// Calls return 1 when sent, 0 when dropped by the in-flight guard.
class HongBaoListPresenter(private val netModel: NetModel, private val handler: YHandler) : HongBaoListContact.Presenter {

    /**
     * Holds one entry per message kind. A present key means that kind is in flight, and further
     * calls of it return 0 until handleMessage removes the entry.
     */
    private val cancelables = HashMap<Int, Cancelable>()
    private lateinit var view: HongBaoListContact.View
    /**
     * Set when a getList is sent and read when its reply arrives; the guard keeps only one getList
     * in flight, so the two match.
     */
    private var append = false
    /**
     * Id of the last packet in the most recent page, sent by more as the cursor; an empty page
     * leaves it unchanged.
     */
    private var lastId = 0

    override fun getList(groupId: Int, refresh: Boolean) = request(MSG_GET_LIST, "hongBao/getList", groupId, if (refresh) 0 else lastId) {
        HongBaoListResponse.parseFrom(it).hongBaosList
    }.also { if (it == 1) append = !refresh }

    override fun qiang(hongbaoId: Int) = request(MSG_QIANG, "hongBao/qiang", 0, hongbaoId, QiangHongBaoResponse::parseFrom)

    override fun getLatest(groupId: Int, latestId: Int) = request(MSG_GET_LATEST, "hongBao/getLeast", groupId, latestId, HongBao::parseFrom)

    /**
     * A code other than 1 becomes ApiException, and a parse failure passes on its own exception,
     * so msg.obj is either the parsed value or an Exception.
     */
    private fun request(what: Int, path: String, groupId: Int, hongbaoId: Int, parse: (ByteArray?) -> Any): Int {
        if (cancelables.containsKey(what)) return 0
        val request = HongBaoRequest.newBuilder().setGroupId(groupId).setHongbaoId(hongbaoId).build()
        cancelables[what] = netModel.request(path, request.toByteArray(), object : NetCallback {
            override fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?) {
                handler.send(what, if (code != 1) ApiException(code, msg) else try { parse(data) } catch (e: Exception) { e })
            }

            override fun onFailure(e: Exception?) {
                handler.send(what, e)
            }
        })
        return 1
    }

    override fun attach(view: HongBaoListContact.View) {
        this.view = view
        handler.setCallback(this)
    }

    /**
     * Queued replies are removed and pending ones are cancelled so NetModel skips their callbacks;
     * emptying the map also reopens every guard.
     */
    override fun detach() {
        handler.clear()
        cancelables.values.onEach { it.cancel() }.clear()
    }

    companion object {
        private const val MSG_GET_LIST = 1
        private const val MSG_QIANG = 2
        private const val MSG_GET_LATEST = 3
    }

    override fun handleMessage(msg: Message) {
        cancelables.remove(msg.what)
        val exception = msg.obj as? Exception
        when (msg.what) {
            // onEach leaves lastId at the final packet's id; for example, a page of 5, 4, 3 sets
            // it to 3.
            MSG_GET_LIST -> view.onGetList(append, (msg.obj as? List<HongBao>)?.onEach { lastId = it.id }, exception)
            MSG_QIANG -> view.onQiangResult(msg.obj as? QiangHongBaoResponse, exception)
            MSG_GET_LATEST -> view.onGetLatestHongBao(msg.obj as? HongBao, exception)
        }
    }
}
