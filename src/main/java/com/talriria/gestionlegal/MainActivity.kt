package com.talriria.gestionlegal

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.talriria.gestionlegal.ui.HomeScreen
import com.talriria.gestionlegal.ui.LoginScreen

/** Pantalla de inicio: ingreso sin sesion, inicio con la sesion abierta. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = GestionApp.instance.store
        // Una sesion recordada con la licencia vencida se cierra: al ingresar se pide renovarla.
        store.session?.let { if (LocalEngine.avisoLicenciaDe(it.id) == LicenseLocal.AvisoLicencia.Vencida) store.logout() }
        setContent {
            MaterialTheme {
                var dentro by remember { mutableStateOf(store.session != null) }
                if (dentro) HomeScreen(onLogout = { store.logout(); dentro = false })
                else LoginScreen(onLoggedIn = { dentro = true })
            }
        }
    }

    // Mientras la app esta al frente, los avisos no abren la pantalla completa encima.
    override fun onResume() { super.onResume(); AlertScheduler.pantallaActiva++ }

    override fun onPause() { AlertScheduler.pantallaActiva--; super.onPause() }
}
