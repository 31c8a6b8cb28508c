/*
 * Spinner adapter that draws the closed spinner from custom_spinner_item in the app font, while
 * drop-down rows use ArrayAdapter's own rendering of the resource layout.
 */
package com.galbevel.studio.pcsolotto.customview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.galbevel.studio.pcsolotto.MyApplication
import com.galbevel.studio.pcsolotto.R

class SpinnerItemAdapter(private val context: Context, resource: Int, private val items: List<String>) : ArrayAdapter<String>(context, resource, items) {

    private val inflater: LayoutInflater

    init {

        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast needs the root of the resource layout to be a TextView; otherwise it throws
        // ClassCastException.
        return super.getDropDownView(position, convertView, parent) as TextView
    }

    /**
     * Inflates a fresh view on each call and shows items[position] in the app font.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.custom_spinner_item, parent, false)
        val title = view.findViewById<TextView>(R.id.txt_item)
        title.text = items[position]
        title.typeface = MyApplication.appFont

        return view
    }
}
