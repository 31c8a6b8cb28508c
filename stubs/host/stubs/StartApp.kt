/*
 * The start command (see the README): brings up the stand-in servers and the store's billing
 * stand-in, then runs the app as a phone would under Robolectric, from the launcher intent through
 * SlashActivity to MainActivity with the latest results. Prints what the screen shows and writes a
 * screenshot to target/screen.png.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galbevel.studio.pcsolotto.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = ResultsServer().start()
        try {
            StoreBilling().install(Phone.boot())
            val activity = Phone.launch()
            val list = activity.findViewById<ListView>(R.id.listView)
            Phone.idleUntil { (list?.adapter?.count ?: 0) > 0 }
            println("screen: ${activity.javaClass.simpleName}, title: ${(activity as AppCompatActivity).supportActionBar?.title}")
            for (i in 0 until (list?.adapter?.count ?: 0)) {
                // Each row is built anew by the adapter with no recycled view, not read from what
                // the list shows on screen.
                val row = list.adapter.getView(i, null, list)
                val numbers = listOf(R.id.txt_j1, R.id.txt_j2, R.id.txt_j3, R.id.txt_j4, R.id.txt_j5, R.id.txt_j6)
                    .map { row.findViewById<TextView>(it) }.filter { it.visibility == android.view.View.VISIBLE }.joinToString(" ") { it.text }
                println("  ${row.findViewById<TextView>(R.id.txt_title).text}: $numbers  ${row.findViewById<TextView>(R.id.txt_jackpot).text}")
            }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/screen.png")
        } finally {
            server.stop()
        }
    }
}
