/*
 * Checks that the app reports this device's messaging token to the central server and turns pushed
 * messages into notifications, using a loopback Central server as the receiver. JUnit builds a new
 * instance for each test, so each test gets its own Central on a free port, and @After stops it.
 * recebe waits up to 10 seconds per poll; a timeout yields null, which ends the sequence and fails
 * the assertEquals.
 */
package com.pedro.padrao

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Central

@RunWith(RobolectricTestRunner::class)
class AvisosTest {
    /**
     * Port 0 lets the OS pick a free port, and the property is set while the test instance is
     * built, so it is in place before any activity or service in the test starts.
     */
    private val central = Central().also { System.setProperty("padrao.servidor", "http://127.0.0.1:${it.porta}") }
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)

    @After
    fun parar() = central.parar()

    // tokens de aberturas anteriores podem chegar antes; a espera tem limite
    private fun recebe(token: String) =
        assertEquals(token, generateSequence { central.tokens.poll(10, TimeUnit.SECONDS) }.firstOrNull { it == token })

    @Test
    fun inicioEnviaOTokenDoAparelho() {
        var meu: String? = null
        // The stub Task calls the listener before getToken returns, so meu already holds the token
        // when the activity starts and sends it.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener { meu = it }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        recebe(meu!!)
    }

    @Test
    fun tokenNovoEEnviado() {
        Robolectric.setupService(AvisosFirebase::class.java).onNewToken("token-novo")
        recebe("token-novo")
    }

    @Test
    fun avisoViraNotificacao() {
        val servico = Robolectric.setupService(AvisosFirebase::class.java)
        // A message with no notification part must produce nothing, so the count stays 0.
        servico.onMessageReceived(RemoteMessage("m0", null))
        assertEquals(0, shadowOf(nm).size())
        servico.onMessageReceived(RemoteMessage("m1", RemoteMessage.Notification("Vaga nova", "Caixa, turno da noite")))
        // single() also fails if the first message left a notification behind.
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("avisos", n.channelId)
        assertEquals("Vaga nova", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Caixa, turno da noite", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Caixa, turno da noite", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT))
        assertEquals(R.drawable.ic_stat_aviso, n.smallIcon.resId)
        assertEquals(0xFFEBA3C0.toInt(), n.color)
        assertTrue(n.flags and Notification.FLAG_AUTO_CANCEL != 0)
        // Tapping the notification must open MainActivity through its content PendingIntent.
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun canalUmaVezEPermissaoSoSeFalta() {
        // Without POST_NOTIFICATIONS granted, starting the activity must ask for a permission.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(shadowOf(a).lastRequestedPermission)
        // Re-creating a channel can update its description, so "mudada" survives only if
        // criarCanal leaves an existing channel alone.
        nm.getNotificationChannel(Avisos.CANAL).description = "mudada"
        Avisos.criarCanal(app)
        assertEquals("mudada", nm.getNotificationChannel(Avisos.CANAL).description)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once the permission is granted, a fresh activity must not ask again.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).lastRequestedPermission)
    }
}
