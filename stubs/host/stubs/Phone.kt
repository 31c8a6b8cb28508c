/*
 * The host's part: what Android does for this app and Robolectric does not. At process start its
 * requested permissions are granted, the device has its ANDROID_ID, no Firebase app is left from an
 * earlier run, and the manifest's content providers are started (Firebase, Facebook and Picasso
 * initialise there); the launcher intent opens SlashActivity, and each activity it starts is brought
 * up in turn; time passes while a screen settles.
 */
package stubs

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.galbevel.studio.pcsolotto.SlashActivity
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

object Phone {
    fun boot(): Application {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS or PackageManager.GET_PROVIDERS)
        // All requested permissions are granted at once, where Android asks the user for dangerous
        // ones at run time.
        shadowOf(app).grantPermissions(*info.requestedPermissions)
        // A fresh random ANDROID_ID on every boot, where a device keeps the same one across runs.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().replace("-", "").take(16))
        FirebaseApp.clearInstancesForTest()
        // Providers start after Application.onCreate, which Robolectric has already run, where
        // Android starts them before it.
        info.providers.sortedByDescending { it.initOrder }.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        return app
    }

    /** The launcher intent to SlashActivity; returns the activity it opened, set up and shown. */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): Activity {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(SlashActivity::class.java, intent.setClass(app, SlashActivity::class.java)).setup()
        return open(shadowOf(app).nextStartedActivity)
    }

    /** Brings up the activity that [intent] names, as Android does after startActivity. */
    fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Lets time pass as on a phone, the main looper's clock going on with the real one and background
     * tasks in their threads, until [done] or [seconds] pass.
     */
    fun idleUntil(seconds: Int = 60, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }
}
