/*
 * Passed as a function value, it gives an Anko alert builder one OK button handled by
 * LauncherGameOkListener.
 */
package com.zallazo.map

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal object LauncherGameDialogBuilder: (AlertBuilder<out DialogInterface>) -> Unit
{
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK", LauncherGameOkListener)
    }
}
