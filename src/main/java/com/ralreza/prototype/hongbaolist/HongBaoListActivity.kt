/*
 * Opens the hongbao list screen. start packs the group, and the route when one is given, into the
 * intent as proto bytes. onCreate passes the group extra and baseRoute to
 * HongBaoListFragment.newInstance.
 */
package com.ralreza.prototype.hongbaolist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ralreza.prototype.data.proto.HongBaoProto
import com.ralreza.prototype.data.proto.RouteProto
import com.ralreza.prototype.ui.base.BaseActivity

/**
 * 红包列表 Activity
 */
class HongBaoListActivity : BaseActivity() {
    companion object {
        /**
         * 启动该 Activity
         *
         * @param context   context
         * @param route     BaseRoute
         * @param group     HongBaoGroup
         */
        fun start(context: Context, route: RouteProto.Route?, group: HongBaoProto.HongBaoGroup) {
            val intent = Intent(context, HongBaoListActivity::class.java)
            intent.putExtra(HongBaoListFragment.ARG_HONGBAO_GROUP, group.toByteArray())
            // With a null route, no "arg_base_route" extra is written.
            route?.let { intent.putExtra("arg_base_route", route.toByteArray()) }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment is added only when there is no saved state, so it runs on first creation
        // and not when the activity is recreated.
        if (savedInstanceState == null) {
            addFragment(HongBaoListFragment.newInstance(baseRoute, intent.getSerializableExtra(HongBaoListFragment.ARG_HONGBAO_GROUP)))
        }
    }
}
