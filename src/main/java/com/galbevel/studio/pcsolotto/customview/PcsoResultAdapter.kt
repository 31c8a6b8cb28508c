/*
 * Renders lottery draw results in a list, one row per pipe-delimited string. getView splits each
 * item into fields and puts the dash-separated numbers into up to six number views, hiding any
 * view with no value. It then sets the title, a game icon that getIconResource picks from the
 * title, and a jackpot line. Index errors from short items are caught and become hidden views or
 * dash placeholders.
 */
package com.galbevel.studio.pcsolotto.customview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.galbevel.studio.pcsolotto.MyApplication
import com.galbevel.studio.pcsolotto.R

class PcsoResultAdapter(context: Context, resource: Int, private val items: List<String>) : ArrayAdapter<String>(context, resource, items) {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Maps a game title to its icon by exact, case-sensitive match, so spelling variants such as
     * "SuperLotto 6/49" and "Superlotto 6/49" need their own entries. A null or unlisted title,
     * for example "SUPERLOTTO 6/49", gets R.drawable.noimage.
     */
    fun getIconResource(type: String?): Int {
        return when (type) {
            "6Digit" -> R.drawable.ic_6d
            "6digit" -> R.drawable.ic_6d
            "4Digit" -> R.drawable.ic_4d

            "Lotto 6/42" -> R.drawable.ic_642
            "Grand Lotto 6/55" -> R.drawable.ic_655
            "SuperLotto 6/49" -> R.drawable.ic_649
            "Superlotto 6/49" -> R.drawable.ic_649
            "Megalotto 6/45" -> R.drawable.ic_645
            "MegaLotto 6/45" -> R.drawable.ic_645
            "Ultra Lotto 6/58" -> R.drawable.ic_658
            "Ultralotto 6/58" -> R.drawable.ic_658

            "Suertres Lotto 11AM" -> R.drawable.ic_sw
            "Suertres Lotto 4PM" -> R.drawable.ic_sw
            "Suertres Lotto 9PM" -> R.drawable.ic_sw
            "Swertres Lotto 11AM" -> R.drawable.ic_sw
            "Swertres Lotto 4PM" -> R.drawable.ic_sw
            "Swertres Lotto 9PM" -> R.drawable.ic_sw

            "EZ2 Lotto 4PM" -> R.drawable.ic_ez
            "EZ2 Lotto 9PM" -> R.drawable.ic_ez
            "EZ2 Lotto 11AM" -> R.drawable.ic_ez

            "STL PARES 11AM" -> R.drawable.ic_small
            "STL SWER3 11AM" -> R.drawable.ic_small
            "STL 2D 11AM" -> R.drawable.ic_small

            "STL PARES 4PM" -> R.drawable.ic_small
            "STL SWER3 4PM" -> R.drawable.ic_small
            "STL 2D 4PM" -> R.drawable.ic_small

            "STL PARES 9PM" -> R.drawable.ic_small
            "STL SWER3 9PM" -> R.drawable.ic_small
            "STL 2D 9PM" -> R.drawable.ic_small


            else -> R.drawable.noimage
        }
    }

    /**
     * Inflates a new row on each call and fills it from items[position]. Fields are read as
     * title|numbers|…|jackpot|winners, and the third field is never read.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.item_pcso_layout, parent, false)

        val layoutBg: LinearLayout = view.findViewById(R.id.content)
        val txtTitle: TextView = view.findViewById(R.id.txt_title)
        val txtJackpot: TextView = view.findViewById(R.id.txt_jackpot)
        val txtJ1: TextView = view.findViewById(R.id.txt_j1)
        val txtJ2: TextView = view.findViewById(R.id.txt_j2)
        val txtJ3: TextView = view.findViewById(R.id.txt_j3)
        val txtJ4: TextView = view.findViewById(R.id.txt_j4)
        val txtJ5: TextView = view.findViewById(R.id.txt_j5)
        val txtJ6: TextView = view.findViewById(R.id.txt_j6)
        txtTitle.typeface = MyApplication.appFont
        txtJackpot.typeface = MyApplication.appFont
        txtJ3.typeface = MyApplication.appFont
        txtJ4.typeface = MyApplication.appFont
        txtJ5.typeface = MyApplication.appFont
        txtJ6.typeface = MyApplication.appFont

        val iconLotto: ImageView = view.findViewById(R.id.icon_lotto)

        // Example: "Lotto 6/42|04-11-23-30-35-41|x|5000000|2" gives the title "Lotto 6/42", six
        // numbers and the jackpot text "P 5000000 Winner 2". Kotlin's split here takes "|" as a
        // literal string, not a regex.
        val entity = items[position].split("|").toTypedArray()
        // Numbers are dash-separated in the second field; use placeholders when it is missing
        var data: Array<String>
        try {
            data = entity[1].split("-").toTypedArray()
        } catch (e: ArrayIndexOutOfBoundsException) {
            data = arrayOf("-", "-", "-", "-", "-", "-")
        }

        // Each slot is filled on its own, so the numbers "7-15-22" fill J1 to J3 and hide J4 to
        // J6, while the six-dash fallback fills all six slots.
        try {
            txtJ1.text = data[0]
        } catch (e: ArrayIndexOutOfBoundsException) {
            txtJ1.visibility = View.GONE
        }
        try {
            txtJ2.text = data[1]
        } catch (e: ArrayIndexOutOfBoundsException) {
            txtJ2.visibility = View.GONE
        }
        try {
            txtJ3.text = data[2]
        } catch (e: ArrayIndexOutOfBoundsException) {
            txtJ3.visibility = View.GONE
        }
        try {
            txtJ4.text = data[3]
        } catch (e: ArrayIndexOutOfBoundsException) {
            txtJ4.visibility = View.GONE
        }
        try {
            txtJ5.text = data[4]
        } catch (e: ArrayIndexOutOfBoundsException) {
            txtJ5.visibility = View.GONE
        }
        try {
            txtJ6.text = data[5]
        } catch (e: ArrayIndexOutOfBoundsException) {
            txtJ6.visibility = View.GONE
        }
        layoutBg.invalidate()
        // All three assignments share one try. For "Lotto 6/42|1-2-3", the title and icon are set,
        // then entity[3] throws, so the title is reset to "-" while the ic_642 icon stays.
        try {
            txtTitle.text = entity[0]
            iconLotto.setImageResource(getIconResource(entity[0]))
            txtJackpot.text = "P " + entity[3] + " Winner " + entity[4]
        } catch (e: ArrayIndexOutOfBoundsException) {
            txtTitle.text = "-"
            txtJackpot.text = "P - Winner -"
        }

        return view
    }
}
