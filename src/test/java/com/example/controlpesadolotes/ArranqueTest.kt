package com.example.controlpesadolotes

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp")
class ArranqueTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule(AjustesRule()).around(compose)

    @Test
    fun arrancaConLotesPendientes() {
        compose.waitUntil(10_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText("L24001")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("CONTROL DE PESADO DE LOTES").assertIsDisplayed()
    }
}
