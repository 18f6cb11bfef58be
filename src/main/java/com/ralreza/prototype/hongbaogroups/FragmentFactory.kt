/*
 * Builds the group screen. The fragment attaches itself to its presenter and asks for the group
 * list on creation, adds one button per group labelled with its name and remaining seconds, and on
 * a tap asks the presenter to query rights for that group. A group handed back opens the list
 * screen together with the route saved in the arguments, and any exception message is shown as a
 * toast.
 */
package com.ralreza.prototype.hongbaogroups

import android.app.Fragment
import android.os.Bundle
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.data.proto.HongBaoProto.HongBaoGroup
import com.ralreza.prototype.data.proto.RouteProto
import com.ralreza.prototype.hongbaolist.HongBaoListActivity
import com.ralreza.prototype.network.NetModel
import com.ralreza.prototype.ui.base.BaseFragment

enum class FragmentFactory {
    group;

    fun create(route: RouteProto.Route?): Fragment = HongBaoGroupFragment().apply { arguments = Bundle().apply { putSerializable("arg_base_route", route) } }
}

class HongBaoGroupFragment : BaseFragment(), HongBaoGroupContact.View {

    private val presenter = HongBaoGroupPresenter(NetModel(), YHandler())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.attach(this)
        presenter.getGroupList()
    }

    override fun onDestroy() {
        presenter.detach()
        super.onDestroy()
    }

    override fun onGroupList(groups: List<HongBaoGroup>?, exception: Exception?) {
        groups?.forEach { layout.addView(button("${it.name} ${it.remainSeconds}s") { presenter.queryRight(it) }) }
        show(exception?.message)
    }

    override fun onQueryRight(group: HongBaoGroup?, exception: Exception?) {
        // The route comes from the arguments written by create and may be null.
        group?.let { HongBaoListActivity.start(activity, arguments.getSerializable("arg_base_route") as RouteProto.Route?, it) }
        show(exception?.message)
    }
}
