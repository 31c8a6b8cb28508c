/*
 * Lists NewsHeadline rows, each showing the title, an icon and a shortened summary. The icon comes
 * from an exact match of the title against fixed game names. The summary is cut to 80 characters
 * and always followed by " ...". Every getView call inflates a new row layout.
 */
package com.galbevel.studio.pcsolotto.customview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.galbevel.studio.pcsolotto.MyApplication
import com.galbevel.studio.pcsolotto.R
import com.galbevel.studio.pcsolotto.model.NewsHeadline

class NewsAdapter(private val context: Context, resource: Int, private val items: List<NewsHeadline>) : ArrayAdapter<NewsHeadline>(context, resource, items) {
    private val inflater: LayoutInflater


    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Matching is exact and case-sensitive, including trailing spaces in "Six Digit " and "Super
     * Lotto 6/49 ". For example, "Lotto 6/42" gives ic_642, while "Six Digit" without the space
     * falls to noimage. A null title also gives noimage.
     */
    fun getIconResource(s: String?): Int {

        val icon: Int = if (s != null) {
            when (s) {
                "4D Luzon & Vismin" -> R.drawable.ic_4d
                "EZ2 Lotto 11AM 4PM 9PM" -> R.drawable.ic_ez
                "Grand Lotto" -> R.drawable.ic_655
                "Six Digit " -> R.drawable.ic_6d
                "Lotto 6/42" -> R.drawable.ic_642
                "Megalotto 6/45" -> R.drawable.ic_645

                "Super Lotto 6/49 " -> R.drawable.ic_649
                "Swertres 11AM 4PM 9PM" -> R.drawable.ic_sw
                else -> R.drawable.noimage
            }
        } else R.drawable.noimage

        return icon
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is ignored, so each call builds a new row.
        val layout = inflater.inflate(R.layout.item_news_layout, parent, false)

        val txtTitle = layout.findViewById<TextView>(R.id.txt_title)
        val txtDetail = layout.findViewById<TextView>(R.id.txt_detail)
        val imgIcon = layout.findViewById<ImageView>(R.id.img_news)

        txtTitle.typeface = MyApplication.appFont
        txtDetail.typeface = MyApplication.appFont

        imgIcon.setImageResource(getIconResource(items[position].title))
        txtTitle.text = items[position].title
        // A null summary throws here. take(80) keeps at most 80 characters and " ..." is added
        // even to short text, so a 20-character summary displays as 24 characters.
        txtDetail.text = items[position].summary!!.take(80) + " ..."
        return layout
    }
}
