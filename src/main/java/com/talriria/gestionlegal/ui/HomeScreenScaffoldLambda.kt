/*
 * Builds the home screen's Material 3 scaffold: a white top app bar holds a menu button that opens
 * the navigation drawer and a label naming the user, and the body is drawn by
 * HomeScreenPaddedContent. The constructor takes every value up front. invoke only reads them and
 * passes the MutableState fields and the content padding on unchanged. The colors blue and page
 * come from elsewhere in the package.
 */
package com.talriria.gestionlegal.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talriria.gestionlegal.AppStore
import com.talriria.gestionlegal.AvisoPendiente

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Composable function object holding every state the home scaffold needs; the MutableState fields
 * are shared references, so writes made inside HomeScreenPaddedContent reach the caller.
 */
class HomeScreenScaffoldLambda(
    private val title: String,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
    private val user: String,
    private val pending: List<AvisoPendiente>,
    private val store: AppStore,
    private val aviso: MutableState<AvisoPendiente?>,
    private val onLogout: () -> Unit,
    private val key: MutableState<String>,
    private val tick: MutableState<Int>,
    private val msg: MutableState<String?>,
    private val confirm: MutableState<String?>,
    private val confirmAction: MutableState<(() -> Unit)?>
) : @Composable() () -> Unit {
    /**
     * Each recomposition rebuilds the Scaffold and a new HomeScreenPaddedContent object from the
     * same captured references, so state survives through the shared MutableState instances.
     */
    @Composable
    override fun invoke() {
        // The body builds a HomeScreenPaddedContent from the nine body-related values and calls it
        // at once with the Scaffold's inner padding. That padding reflects the space the top app
        // bar takes.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { TopBarTitle(title) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawer.open() } }) {
                            // The surrounding IconButton launches drawer.open() on scope because
                            // open suspends while the drawer animates, and a plain click callback
                            // cannot call a suspend function directly.
                            Icon(Icons.Filled.Menu, contentDescription = null)
                        }
                    },
                    actions = {
                        Text(
                            "Usuario: $user",
                            color = blue,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(end = 12.dp)
                        )
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
                )
            },
            containerColor = page,
            content = { padding ->
                HomeScreenPaddedContent(
                    pending = pending,
                    store = store,
                    aviso = aviso,
                    onLogout = onLogout,
                    key = key,
                    tick = tick,
                    msg = msg,
                    confirm = confirm,
                    confirmAction = confirmAction
                )(padding)
            }
        )
    }
}
