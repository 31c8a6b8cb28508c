/*
 * Counts app launches in private shared preferences and, on every fifth launch, shows a custom
 * rating dialog unless the user has already opted out. showIfDue bumps the stored launch count and
 * records the first-launch time, then hands the same preferences editor to showDialog. Through
 * that editor the rate and no buttons persist the opt-out flag, while the later button only closes
 * the dialog so the prompt returns five launches on. Each show and button press is logged as an
 * analytics event.
 */
package com.galbevel.studio.pcsolotto.rate

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.galbevel.studio.pcsolotto.MainActivity
import com.galbevel.studio.pcsolotto.MyApplication
import com.galbevel.studio.pcsolotto.R
import com.galbevel.studio.pcsolotto.firebase.logEvent

object AppRater {
    @JvmStatic
    fun showIfDue(mContext: Context): Boolean {
        var hasShowedDialog = false
        val prefs = mContext.getSharedPreferences("appraterpcso_octoboy", Context.MODE_PRIVATE)
        // Once opted out, this returns early, before the launch count is read or incremented, so
        // the counter stops advancing for good.
        if (prefs.getBoolean("dontshowagain", false)) return false
        val editor = prefs.edit()
        // A stored count of 4 becomes 5 here, which passes the modulo check below and shows the
        // dialog; 6 through 9 do not.
        val launch_count = prefs.getLong("launch_count", 0) + 1
        editor.putLong("launch_count", launch_count)
        var date_firstLaunch = prefs.getLong("date_firstlaunch", 0)
        if (date_firstLaunch == 0L) {
            date_firstLaunch = System.currentTimeMillis()
            editor.putLong("date_firstlaunch", date_firstLaunch)
        }
        // Writing synchronously before the dialog is built keeps the new count and first-launch
        // time saved even if showing the dialog fails.
        editor.commit()
        val launch_count_int = launch_count.toInt()
        try {
            // Offer the rating dialog on every fifth launch
            if (launch_count_int % 5 == 0 && System.currentTimeMillis() >= date_firstLaunch){
                // The editor is passed along so the dialog's buttons can write the opt-out flag
                // into the same preferences file.
                showDialog(mContext, editor)
                hasShowedDialog = true
            }
        } catch (e: KotlinNullPointerException) {
        }
        return hasShowedDialog
    }

    /**
     * With a null editor the rate and no buttons still dismiss the dialog but save no opt-out, so
     * the prompt keeps recurring.
     */
    fun showDialog(mContext: Context, editor: SharedPreferences.Editor?) {
        val dialog = Dialog(mContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_rateing)
        logEvent("dialog_rate_show", "")
        // Sets the flag shared through MainActivity; nothing in this object clears it again.
        MainActivity.dialogShown = true
        val titleText=dialog.findViewById<TextView>(R.id.txt_head_dilog)
        val messageText=dialog.findViewById<TextView>(R.id.text)
        titleText.setTypeface(MyApplication.appFont)
        messageText.setTypeface(MyApplication.appFont)
        dialog.findViewById<Button>(R.id.share_button).setOnClickListener(
            object : View.OnClickListener {

                override fun onClick(v: View) {
                  logEvent("dialog_rate_click_rate","");
                    try {
                        // If no app handles the market URI, the exception is caught and a toast is
                        // shown; the opt-out is still saved below.
                        mContext.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.galbevel.studio.pcsolotto")
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(mContext, "Can not found Google Play", Toast.LENGTH_SHORT)
                            .show()
                    }
                    if (editor != null) {
                        editor.putBoolean("dontshowagain", true)
                        editor.commit()
                    }
                    dialog.dismiss()
                }

            })
        dialog.findViewById<Button>(R.id.next_button).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    logEvent("dialog_rate_click_later","");
                    // The count is not reset, so with a count of 5 the next prompt comes at launch
                    // 10.
                    dialog.dismiss()
                }

            })
        dialog.findViewById<Button>(R.id.cancle_button).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                  logEvent("dialog_rate_click_no","");
                    // Declining saves the same flag as rating, so both choices stop all future
                    // prompts.
                    if (editor != null) {
                        editor.putBoolean("dontshowagain", true)
                        editor.commit()
                    }
                    dialog.dismiss()
                }

            })
        dialog.show()
    }
}
