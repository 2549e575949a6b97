package com.talriria.gestionlegal.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.talriria.gestionlegal.AppStore

internal class NotariadoScreenLambda21(
    private val list0: List<*>,
    private val list1: List<*>,
    private val store: AppStore,
    private val context: Context,
    private val callback: (Any) -> Unit,
    private val state5: MutableState<*>
) : (Uri) -> Unit {
  /**
   * The captured lists, store, context, callback and state pass through first, and the picked uri
   * goes last.
   */
  override fun invoke(uri: Uri): Unit = onNotariadoUriResult(list0, list1, store, context,
      callback, state5, uri)
}
