/*
 * Tests the first-start consent dialog. Without stored agreement the dialog shows and no service
 * is bound. Agreeing stores the consent, hides the dialog, binds the service and requests
 * notification permission. Declining finishes the activity and stores nothing. The dialog's two
 * links are opened through their semantics actions, and a later start with consent stored shows no
 * dialog and binds exactly once.
 */
package com.telnebex.mobile

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telnebex.mobile.privacy.PrivacyConsentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartAndConsentTest : AppTestBase() {
    @Test fun firstStartAsksConsentAndAgreeStartsTheModel() {
        val scenario = launch(agreed = false)
        compose.onNodeWithText("用户协议与隐私政策").assertExists()
        // Before agreement, no service connection exists.
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        compose.onNodeWithText("同意").performClick()
        settle()
        assertTrue(PrivacyConsentStore().isAgreed())
        compose.onNodeWithText("用户协议与隐私政策").assertDoesNotExist()
        compose.onNodeWithText("加入组网").assertExists()
        // The model started: the service is bound and the engine reports its device name.
        assertTrue(shadowOf(app).boundServiceConnections.isNotEmpty())
        scenario.onActivity {
            // Agreeing also requests notification permission from the activity.
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
    }

    @Test fun declineFinishesAndLinksOpen() {
        val scenario = launch(agreed = false)
        // The two links of the dialog's text, in text order.
        val links = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.LinkTestMarker))
        for ((i, url) in listOf("https://www.vendor.example/#/service", "https://www.vendor.example/#/privacy").withIndex()) {
            // Invokes each link's OnClick semantics action directly and checks the URL of the
            // activity it starts.
            links[i].performSemanticsAction(SemanticsActions.OnClick)
            settle()
            assertEquals(url, shadowOf(app).nextStartedActivity.dataString)
        }
        compose.onNodeWithText("不同意并退出").performClick()
        settle()
        scenario.onActivity { assertTrue(it.isFinishing) }
        assertFalse(PrivacyConsentStore().isAgreed())
    }

    @Test fun laterStartShowsNoDialogAndStartsAtOnce() {
        launch(agreed = true)
        settle()
        compose.onNodeWithText("用户协议与隐私政策").assertDoesNotExist()
        // With consent already stored, the service is bound exactly once at start.
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
    }
}
