/*
 * Sealed set of update dialog states; only Downloading carries data, an optional percent.
 */
package com.example.pullit.ui.navigation

sealed interface UpdateDialogState {
    data object Available : UpdateDialogState
    data class Downloading(val percent: Int?) : UpdateDialogState
    data object AwaitingInstallPermission : UpdateDialogState
    data object Failed : UpdateDialogState
}
