package com.talriria.gestionlegal.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.talriria.gestionlegal.AppStore

/**
 * A no-argument callback that carries the store, context, refresh callback, result launcher and
 * eighteen screen states. onLoginAction receives all of them when the action fires.
 */
internal class LoginScreenLambda13(
    private val store: AppStore,
    private val context: Context,
    private val refresh: () -> Unit,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
    private val state8: MutableState<*>,
    private val state9: MutableState<*>,
    private val state10: MutableState<*>,
    private val state11: MutableState<*>,
    private val state12: MutableState<*>,
    private val state13: MutableState<*>,
    private val state14: MutableState<*>,
    private val state15: MutableState<*>,
    private val state16: MutableState<*>,
    private val state17: MutableState<*>,
    private val state18: MutableState<*>,
    private val state19: MutableState<*>,
    private val state20: MutableState<*>,
    private val state21: MutableState<*>
) : () -> Unit {
  /**
   * The order matches the constructor, with the launcher fourth, before the states. Most of the
   * states are MutableState<*>, so a reorder would still compile.
   */
  override fun invoke(): Unit = onLoginAction(store, context, refresh, launcher, state4, state5,
      state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16,
      state17, state18, state19, state20, state21)
}
