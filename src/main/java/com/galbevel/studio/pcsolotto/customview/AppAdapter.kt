/*
 * Shows a list of NewsItem rows, each with the item's name and detail in the app font and an icon
 * that Picasso fetches over the network. The URL is built by joining a fixed prefix with the
 * item's icon field. Every getView call builds a new row, and a recycled convertView is never
 * used.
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
import com.galbevel.studio.pcsolotto.model.NewsItem
import com.squareup.picasso.Picasso

class AppAdapter(private val context: Context, resource: Int, private val items: List<NewsItem>) : ArrayAdapter<NewsItem>(context, resource, items) {
    private val inflater: LayoutInflater


    init {
        // The inflater is looked up once here and shared by every getView call.
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A fresh row is inflated on each call, so scrolling builds new views instead of rebinding
        // old ones.
        val layout = inflater.inflate(R.layout.item_app_layout, parent, false)

        val txtTitle = layout.findViewById<TextView>(R.id.txt_title)
        val txtDetail = layout.findViewById<TextView>(R.id.txt_detail)
        val imgApp = layout.findViewById<ImageView>(R.id.img_app)

        txtTitle.text = items[position].name
        txtDetail.text = items[position].detail

        txtTitle.typeface = MyApplication.appFont
        txtDetail.typeface = MyApplication.appFont

        // No separator is added, so an icon value of "a.png" becomes the prefix followed directly
        // by "a.png".
        val imageurl = IMAGE_BASE_URL + items[position].icon

        // The loading drawable shows while the request runs, and noimage replaces it if the load
        // fails.
        Picasso.get()
                .load(imageurl)
                .placeholder(context.resources.getDrawable(R.drawable.loading))
                .error(R.drawable.noimage)
                .into(imgApp)

        return layout
    }

    companion object {
        private var IMAGE_BASE_URL = "https://results.example/img/"
    }
}
