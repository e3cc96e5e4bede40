package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.mellarex.app.Push
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.SetRow

/**
 * Created once and shared; a tap requests notification permission first, then asks the server to
 * send a test push.
 */
internal object DeliverySingletons {
    // Row that asks for notification permission and has the server send a test push.
    internal val deliveryTestLambda: @Composable ColumnScope.() -> Unit = {
        SetRow(Ic.bell, "Send a test notification", chevron = false, onClick = { Perms.notifications(); Push.serverTest() })
    }
}
