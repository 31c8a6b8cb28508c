/*
 * Backs a grid whose entries are maps holding Int values under "value" and "num". It keeps its own
 * copy of the list and uses the view-holder pattern. A new cell is inflated only when no
 * convertView is supplied; its two TextViews are cached in a RecordHolder stored as the view's
 * tag. A recycled cell is rebound through that tag.
 */
package com.galbevel.studio.pcsolotto.customview

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.galbevel.studio.pcsolotto.MyApplication
import com.galbevel.studio.pcsolotto.R
import java.util.ArrayList
import java.util.HashMap

class GridAdapter(
        context: Context,
        datas: ArrayList<HashMap<String, Int>>
) : ArrayAdapter<HashMap<String, Int>>(context, R.layout.row_grid, datas) {
    private var context: Context? = context
    private val items: ArrayList<HashMap<String, Int>> = ArrayList()

    init {


        // getView reads this copy, while the superclass keeps the list that was passed in.
        items.addAll(datas)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        var holder: RecordHolder? = null

        if (convertView == null) {

            // This cast requires the adapter to be built with an Activity context; any other
            // Context throws ClassCastException here.
            val inflater = (context as Activity).layoutInflater
            convertView = inflater.inflate(R.layout.row_grid, parent, false)

            holder = RecordHolder()

            holder.valueText = convertView!!.findViewById<TextView>(R.id.textValue)
            holder.numText = convertView.findViewById<TextView>(R.id.textNum)

            holder.valueText?.typeface = MyApplication.appFont
            holder.numText?.typeface = MyApplication.appFont

            convertView.tag = holder
        } else {
            // A recycled view always carries the holder set when it was first inflated, because
            // only this adapter creates its views.
            holder = convertView.tag as RecordHolder
        }

        // A map without a "value" key yields null, and toString on null displays the text "null".
        holder.valueText!!.text = items[position]["value"].toString()

        // A "num" of 3 displays as "x3"; a missing key displays as "xnull".
        holder.numText!!.text = "x" + items[position]["num"]

        return convertView
    }

    private class RecordHolder {
        var valueText: TextView? = null
        var numText: TextView? = null
    }
}
