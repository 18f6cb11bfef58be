/*
 * Fetches hong bao groups and queries one group's right through NetModel, then delivers results to
 * the attached view via the handler. Each request method stores a Cancelable that blocks repeat
 * calls until handleMessage delivers the outcome and clears it. The network callbacks parse
 * protobuf replies and send either the built result or an exception under a message code, which
 * handleMessage routes to the matching view method. detach cancels pending calls and drops the
 * view.
 */
package com.ralreza.prototype.hongbaogroups

import android.os.Message
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.exception.ApiException
import com.ralreza.prototype.network.Cancelable
import com.ralreza.prototype.network.NetCallback
import com.ralreza.prototype.network.NetModel
import com.ralreza.prototype.data.proto.HongBaoProto.HongBaoGroup
import com.ralreza.prototype.data.proto.HongBaoProto.QueryRightRequest
import com.ralreza.prototype.data.proto.HongBaoProto.QueryRightResponse

class HongBaoGroupPresenter(
        private val netModel: NetModel,
        private val handler: YHandler
) : HongBaoGroupContact.Presenter {

    private var getGroupCancelable: Cancelable? = null
    private var queryRightCancelable: Cancelable? = null
    private var view: HongBaoGroupContact.View? = null


    override fun getGroupList() {
        // A call made while a request is pending is ignored; handleMessage or detach clears the
        // marker.
        if (null != getGroupCancelable) {
            return
        }
        getGroupCancelable = netModel.request("hongBao/getGroupList", null, GetGroupListCallback())
    }

    override fun queryRight(group: HongBaoGroup) {
        if (null != queryRightCancelable) {
            return
        }
        // Only the group id is sent; the callback keeps the group so the reply can be merged into
        // it.
        val request = QueryRightRequest.newBuilder().setGroupId(group.id).build()
        queryRightCancelable = netModel.request("hongBao/qiangWenHao", request.toByteArray(), QueryRightCallback(group))
    }

    override fun attach(view: HongBaoGroupContact.View) {
        this.view = view
        handler.setCallback(this)
    }

    override fun detach() {
        // Afterwards neither guard blocks new requests, and handleMessage returns early because
        // view is null.
        handler.clear()
        getGroupCancelable?.cancel()
        queryRightCancelable?.cancel()
        getGroupCancelable = null
        queryRightCancelable = null
        view = null
    }

    companion object {

        private const val MSG_GET_GROUP_LIST = 1
        private const val MSG_QUERY_RIGHT = 2

    }

    override fun handleMessage(msg: Message) {
        // A null obj, as from onFailure(null), matches neither branch, so the view is not called,
        // but the guard is still cleared.
        val view = view ?: return
        when (msg.what) {
            MSG_GET_GROUP_LIST -> {
                val any = msg.obj
                if (any is Exception) {
                    view.onGroupList(null, any)
                } else if (any is List<*>) {
                    view.onGroupList(any as List<HongBaoGroup>, null)
                }
                getGroupCancelable = null
            }
            MSG_QUERY_RIGHT -> {
                val any = msg.obj
                if (any is Exception) {
                    view.onQueryRight(null, any)
                } else if (any is HongBaoGroup) {
                    view.onQueryRight(any, null)
                }
                queryRightCancelable = null
            }
        }
    }

    inner class GetGroupListCallback : NetCallback {

        override fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?) {
            // Only code 1 counts as success here; any other code becomes an ApiException carrying
            // code and msg.
            if (code == 1) {
                try {
                    val result = ArrayList<HongBaoGroup>()
                    val response = HongBaoGroup.GroupListResponse.parseFrom(data)
                    // Example: endTime 1000 and nowSecond 940 give remainSeconds 60; a group that
                    // has already ended gets a negative value.
                    val nowSecond = (System.currentTimeMillis() / 1000L).toInt()
                    // 将服务端时间换算为相对当前的秒数
                    response.groupsList.forEach {
                        result.add(it.toBuilder().setRemainSeconds(it.endTime - nowSecond).build())
                    }
                    handler
                            .send(MSG_GET_GROUP_LIST, result)
                } catch (e: Exception) {
                    // Parse errors take the same failure path, so the view receives them as the
                    // exception argument.
                    onFailure(e)
                }
            } else {
                onFailure(ApiException(code, msg))
            }
        }

        override fun onFailure(e: Exception?) {
            handler
                    .send(MSG_GET_GROUP_LIST, e)
        }

    }

    inner class QueryRightCallback(private val group: HongBaoGroup) : NetCallback {

        override fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?) {
            when (code) {
                // Code 0 merges the parsed right into a copy of the group, code 1 sends the group
                // unchanged, and any other code fails.
                0 -> try {
                    val response = QueryRightResponse.parseFrom(data)
                    handler
                            .send(MSG_QUERY_RIGHT, group.toBuilder().setRight(response).build())
                } catch (e: Exception) {
                    onFailure(e)
                }
                1 -> handler
                        .send(MSG_QUERY_RIGHT, group)
                // 失败
                else -> onFailure(ApiException(code, msg))
            }
        }

        override fun onFailure(e: Exception?) {
            handler
                    .send(MSG_QUERY_RIGHT, e)
        }

    }
}
