package com.zallazo.map

import android.content.DialogInterface

// The OK button only closes the dialog.
internal object LauncherGameOkListener: (DialogInterface) -> Unit
{
    // Left empty because the dialog closes by itself after any button click.
    override fun invoke(dialog: DialogInterface) {

    }
}
