/*
 * Pairs a presenter and a view for the hongbao list. Each presenter request (list, qiang, latest)
 * has a matching view callback that takes either a result or an exception.
 */
package com.ralreza.prototype.hongbaolist

import com.ralreza.prototype.BasePresenter
import com.ralreza.prototype.BaseView
import com.ralreza.prototype.data.proto.HongBaoProto

interface HongBaoListContact {

    interface Presenter : BasePresenter<View> {
        fun getList(groupId: Int, refresh: Boolean): Int

        fun qiang(hongbaoId: Int): Int

        fun getLatest(groupId: Int, latestId: Int): Int
    }

    interface View : BaseView<Presenter> {
        fun onGetList(append: Boolean, hongBaoList: List<HongBaoProto.HongBao>?, exception: Exception?)

        fun onQiangResult(response: HongBaoProto.QiangHongBaoResponse?, exception: Exception?)

        fun onGetLatestHongBao(hongbao: HongBaoProto.HongBao?, exception: Exception?)
    }

}
