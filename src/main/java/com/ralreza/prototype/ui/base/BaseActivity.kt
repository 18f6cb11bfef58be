/*
 * Base screens that build their UI in code. Activities read an optional route from the intent and
 * add fragments to the content view, while fragments show a single vertical LinearLayout to which
 * subclasses add buttons and report text through toasts.
 */
package com.ralreza.prototype.ui.base

import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import android.view.*
import android.widget.*
import com.ralreza.prototype.data.proto.RouteProto

open class BaseActivity : Activity() {

    /**
     * Parsed again on every access; it is null when the intent carries no route bytes.
     */
    val baseRoute get() = intent.getByteArrayExtra("arg_base_route")?.let { RouteProto.Route.parseFrom(it) }

    fun addFragment(fragment: Fragment) {
        fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
    }
}

abstract class BaseFragment : Fragment() {

    val layout by lazy { LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = layout

    fun button(text: String, onClick: () -> Unit) = Button(activity).apply {
        this.text = text
        setOnClickListener { onClick() }
    }

    fun show(text: String?) {
        if (text != null) Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }
}
