/*
 * Hosts the group screen. start launches it with an optional route, and onCreate adds the fragment
 * that FragmentFactory.group builds from baseRoute.
 */
package com.ralreza.prototype.hongbaogroups

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ralreza.prototype.data.proto.RouteProto
import com.ralreza.prototype.ui.base.BaseActivity

class HongBaoGroupActivity : BaseActivity() {

    companion object {
        fun start(context: Context, route: RouteProto.Route?) {
            val intent = Intent(context, HongBaoGroupActivity::class.java)
            if (null != route) {
                // The route travels as protobuf bytes under arg_base_route; a null route sets no
                // extra.
                intent.putExtra("arg_base_route", route.toByteArray())
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped on recreation, so a restored fragment is not added a second time.
        if (savedInstanceState == null) {
            val fragment = FragmentFactory.group.create(baseRoute)
            addFragment(fragment)
        }
    }

}
