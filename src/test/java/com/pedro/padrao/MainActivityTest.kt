package com.pedro.padrao

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.webkit.WebView
import android.widget.FrameLayout

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun inicia() {
        val ctx = RuntimeEnvironment.getApplication()
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val a = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        val web = (a.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout).getChildAt(0) as WebView
        assertEquals("https://padrao-app.example/", shadowOf(web).lastLoadedUrl)
        assertEquals("Avisos", a.getSystemService(NotificationManager::class.java).getNotificationChannel("avisos").name)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
    }
}
