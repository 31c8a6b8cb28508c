/*
 * Shows a fallback screen with an app-wide error message, and opens a website when the loading
 * area is tapped. onCreate reads the message text, the typeface and the website host from
 * MyApplication's companion fields, so those must be set before this activity starts. onResume
 * logs a screen-view event through the shared analytics instance.
 */
package com.galbevel.studio.pcsolotto

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.firebase.analytics.FirebaseAnalytics

class EmergencyActivity : AppCompatActivity(), View.OnClickListener {
    private var toolbar: Toolbar? = null
    private var errorText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val titleText = findViewById<TextView>(R.id.toolbar_title)
        titleText.setTypeface(MyApplication.appFont)
        errorText = findViewById(R.id.textError)
        // The text and typeface both come from MyApplication's companion, so whatever value is
        // held there when onCreate runs is what this screen shows.
        errorText?.setText(MyApplication.errorMessage)
        errorText?.setTypeface(MyApplication.appFont)
        findViewById<LinearLayout>(R.id.layout_loading).setOnClickListener(this)
        val loadingText = findViewById<TextView>(R.id.txt_loading)
    }

    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "EmergencyScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "EmergencyActivity")
        // The safe call skips logging entirely while MyApplication.analytics is null.
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    override fun onClick(view: View) {
        if (view.id == R.id.layout_loading) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://" + MyApplication.websiteHost)))
        }
    }
}
