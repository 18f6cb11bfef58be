/*
 * Pairs the group view with its presenter. The view receives each outcome as a nullable result
 * plus a nullable exception, and the presenter fetches groups or queries one group's right.
 */
package com.ralreza.prototype.hongbaogroups

import com.ralreza.prototype.BasePresenter
import com.ralreza.prototype.BaseView
import com.ralreza.prototype.data.proto.HongBaoProto

interface HongBaoGroupContact {

    interface View : BaseView<Presenter>{

        fun onGroupList(groups: List<HongBaoProto.HongBaoGroup>?, exception: Exception?)

        fun onQueryRight(group: HongBaoProto.HongBaoGroup?, exception: Exception?)

    }

    interface Presenter : BasePresenter<View>{

        fun getGroupList()

        fun queryRight(group: HongBaoProto.HongBaoGroup)

    }

}
