/*
 * Closes the given dialog when the view it is attached to is clicked.
 */
package com.zallazo.map

import android.app.AlertDialog
import android.view.View

internal class CreateFortressCancelListener(private val dialogCreate: AlertDialog) :View.OnClickListener {
    override fun onClick(v: View?) {
        dialogCreate.dismiss()
    }
}
