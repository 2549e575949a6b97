package com.talriria.gestionlegal

import androidx.activity.compose.setContent
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.test.espresso.IdlingPolicies
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ExpTmpTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private fun probar(nombre: String, c: @Composable () -> Unit) {
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        rule.runOnUiThread { rule.activity.setContent { c() } }
        try { rule.onNodeWithText("hola").assertExists(); println("EXP $nombre OK") } catch (e: Throwable) { println("EXP $nombre FAIL ${e.javaClass.simpleName}") }
    }
    @Test fun i() = probar("orig") { AlertDialog(onDismissRequest = {}, title = { Text("T") }, text = { androidx.compose.foundation.layout.Column { com.talriria.gestionlegal.ui.Caption("hola"); com.talriria.gestionlegal.ui.Field("", {}, "X"); com.talriria.gestionlegal.ui.Field("2026", {}, "Y") } }, confirmButton = { TextButton(onClick = {}) { Text("OK") } }) }
    @Test fun j() = probar("twoFields") { AlertDialog(onDismissRequest = {}, text = { androidx.compose.foundation.layout.Column { Text("hola"); com.talriria.gestionlegal.ui.Field("", {}, "X"); com.talriria.gestionlegal.ui.Field("2026", {}, "Y") } }, confirmButton = {}) }
    @Test fun k() = probar("oneFieldCol") { AlertDialog(onDismissRequest = {}, text = { androidx.compose.foundation.layout.Column { Text("hola"); com.talriria.gestionlegal.ui.Field("", {}, "X") } }, confirmButton = {}) }
    @Test fun l() = probar("twoOutlinedFill") { AlertDialog(onDismissRequest = {}, text = { androidx.compose.foundation.layout.Column { Text("hola"); OutlinedTextField("", {}, modifier = androidx.compose.ui.Modifier.fillMaxWidth()); OutlinedTextField("", {}, modifier = androidx.compose.ui.Modifier.fillMaxWidth()) } }, confirmButton = {}) }
}
