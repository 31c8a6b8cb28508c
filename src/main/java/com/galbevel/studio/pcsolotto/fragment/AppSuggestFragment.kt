package com.galbevel.studio.pcsolotto.fragment

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.galbevel.studio.pcsolotto.MainActivity
import com.galbevel.studio.pcsolotto.MyApplication
import com.galbevel.studio.pcsolotto.R
import com.galbevel.studio.pcsolotto.api.AppListFetcher
import com.galbevel.studio.pcsolotto.customview.AppAdapter
import com.galbevel.studio.pcsolotto.firebase.logEvent

/**
 * The app list is cached in MainActivity.appList and fetched only while it is null, so later
 * visits reuse it.
 */
class AppSuggestFragment : Fragment(), AdapterView.OnItemClickListener {
    private var listView:ListView? = null

    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString("screen_name", "AppSuggestScreen")
        bundle.putString("screen_class", "MainActivity")
        MyApplication.analytics?.logEvent("screen_view", bundle)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        try {
            // While appList is null, a click returns without opening the store and without logging
            // an event.
            val uri = Uri.parse("market://details?id=" + (MainActivity.appList ?: return)[position].url)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            startActivity(goToMarket)
            logEvent("click_suggestion","")
        } catch (e: ActivityNotFoundException) {
            // Thrown when no installed app handles market: URIs.
            Toast.makeText(activity, "Can not found Google Play", Toast.LENGTH_SHORT).show()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_app_suggess, container, false)
        listView = view.findViewById<ListView>(R.id.listView_app)
        listView?.onItemClickListener = this
        if (MainActivity.appList==null){
            LoadDataTask().execute()

        }else{

            // activity!! or appList!! throws NullPointerException when either is null. That
            // exception is swallowed and the list stays empty.
            try {
                val adapter = AppAdapter(activity!!,R.layout.item_app_layout,MainActivity.appList!!)
                listView?.adapter = adapter
            } catch (e: NullPointerException) {
            }

        }
        return view
    }

    inner class LoadDataTask : AsyncTask<String, Void, String>() {
        private var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            // The dialog is built on MainActivity.appContext rather than this fragment's activity.
            progressDialog = ProgressDialog(MainActivity.appContext)
            progressDialog!!.setMessage(resources.getString(R.string.load))
            progressDialog!!.show()
        }

        /**
         * Any fetch failure leaves appList unchanged and status "np". onPostExecute never reads
         * this status.
         */
        override fun doInBackground(vararg urls: String): String {
            var status = "np"
            try {
               MainActivity.appList =  AppListFetcher.fetchAppList()
                status = "p"
            } catch (e: Exception) {

            }

            // The 500 ms pause runs after every fetch, whether or not it succeeded, before the
            // dialog is closed.
            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }

            return status
        }

        /**
         * If the fetch failed and appList is still null, the NPE is swallowed and the list stays
         * empty. The dialog is still dismissed afterwards.
         */
        override fun onPostExecute(result: String) {
            try {
                val adapter = AppAdapter(activity!!,R.layout.item_app_layout,MainActivity.appList!!)
                listView?.adapter = adapter
            } catch (e: NullPointerException) {
            }


            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }
}
