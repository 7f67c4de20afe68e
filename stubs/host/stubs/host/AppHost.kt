/*
 * The host's part of starting the app that Robolectric lacks, shared by the start and the tests:
 * the system creates a bound service on BIND_AUTO_CREATE and delivers its binder, offers
 * MediaStore's Downloads collection, holds and asks the user's VPN consent and answers the file picker.
 */
package stubs.host

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import com.telnebex.mobile.vpn.MivaNorService
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

object AppHost {
    /** Creates the real VPN service, hands its binder to the app's bindService and starts it. */
    fun serveVpnService(app: Application): ServiceController<MivaNorService> {
        val intent = Intent(app, MivaNorService::class.java).setAction(MivaNorService.ACTION_START)
        val controller = Robolectric.buildService(MivaNorService::class.java, intent).create()
        val binder = controller.get().onBind(Intent(app, MivaNorService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MivaNorService::class.java), binder)
        controller.startCommand(0, 1)
        return controller
    }

    /** MediaStore's Downloads collection, kept in [folder]. */
    fun serveDownloads(folder: File) {
        DownloadsProvider.root = folder
        Robolectric.setupContentProvider(DownloadsProvider::class.java, "media")
    }

    /** The user picks [file] in the system picker that [activity] opened (null: the user cancels). */
    fun pickFile(activity: Activity, file: File?) {
        Robolectric.setupContentProvider(PickerProvider::class.java, PickerProvider.AUTHORITY)
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("no picker was opened")
        val result = file?.let { Intent().setData(PickerProvider.uriOf(it)) }
        shadowOf(activity).receiveResult(request.intent, if (file != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
    }

    /** The user answers the VPN consent dialog that [activity] opened; a grant is kept, as the system keeps it. */
    fun answerConsent(activity: Activity, granted: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("no VPN consent was asked")
        if (granted) vpnConsent(true)
        shadowOf(activity).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** The user's answer to the system's VPN consent dialog, given ahead of time. */
    fun vpnConsent(granted: Boolean) {
        ShadowVpnService.setPrepareResult(if (granted) null else Intent("android.net.vpn.action.CONSENT"))
    }
}
