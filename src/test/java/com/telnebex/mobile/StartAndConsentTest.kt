package com.telnebex.mobile

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.telnebex.mobile.privacy.PrivacyConsentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartAndConsentTest : AppTestBase() {
    @Test fun firstStartAsksConsentAndAgreeStartsTheModel() {
        launch(agreed = false)
        compose.onNodeWithText("用户协议与隐私政策").assertExists()
        compose.onNodeWithText("同意").performClick()
        settle()
        assertTrue(PrivacyConsentStore().isAgreed())
        compose.onNodeWithText("加入组网").assertExists()
        compose.onNodeWithText("链接").assertExists()
    }
}
