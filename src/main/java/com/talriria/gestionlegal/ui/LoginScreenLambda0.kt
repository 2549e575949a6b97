package com.talriria.gestionlegal.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.talriria.gestionlegal.AppStore

// Receives the picked Uri and forwards it with the captured login screen state.
internal class LoginScreenLambda0(
    private val context: Context,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val store: AppStore,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
    private val state8: MutableState<*>,
    private val refresh: () -> Unit,
    private val state10: MutableState<*>,
    private val state11: MutableState<*>,
    private val state12: MutableState<*>,
    private val state13: MutableState<*>,
    private val state14: MutableState<*>,
    private val state15: MutableState<*>,
    private val state16: MutableState<*>,
    private val state17: MutableState<*>,
    private val state18: MutableState<*>,
    private val state19: MutableState<*>
) : (Uri) -> Unit {
  /**
   * Arguments pass through in constructor order with the Uri last. Several captures share the type
   * MutableState<*>, so a swapped pair still type-checks here. Keep this order aligned with
   * onLoginUriResult when adding or removing state.
   */
  override fun invoke(uri: Uri): Unit = onLoginUriResult(context, state1, state2, state3, state4,
      store, state6, state7, state8, refresh, state10, state11, state12, state13, state14, state15,
      state16, state17, state18, state19, uri)
}
