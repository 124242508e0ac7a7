// Stands in for Anko's dialogs and toasts (org.jetbrains.anko): a plain stand-in over
// android.app.AlertDialog.Builder and Toast, with only the members this app calls.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast

/** Collects a dialog's title, message, buttons and cancel handler; show() builds and shows it. */
interface AlertBuilder<out D : DialogInterface> {
    var title: CharSequence?
    var message: CharSequence?
    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun onCancelled(handler: (dialog: DialogInterface) -> Unit)
    fun show(): D
}

/** The AlertBuilder behind alert(): every call goes to an android.app.AlertDialog.Builder. */
class AndroidAlertBuilder(private val ctx: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx)

    /**
     * Reading title or message back gives the last value set, unlike Anko's AlertBuilder, where
     * both are non-null CharSequence properties whose getters cannot be used and throw if called;
     * only the setters reach the AlertDialog.Builder in both.
     */
    override var title: CharSequence? = null
        set(value) {
            field = value
            builder.setTitle(value)
        }

    override var message: CharSequence? = null
        set(value) {
            field = value
            builder.setMessage(value)
        }

    override fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        positiveButton(ctx.getString(buttonTextResource), onClicked)
    }

    override fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun onCancelled(handler: (dialog: DialogInterface) -> Unit) {
        builder.setOnCancelListener { dialog -> handler(dialog) }
    }

    override fun show(): AlertDialog = builder.show()
}

fun Context.alert(
        message: CharSequence,
        title: CharSequence? = null,
        init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> {
    val alertBuilder = AndroidAlertBuilder(this)
    if (title != null) alertBuilder.title = title
    alertBuilder.message = message
    if (init != null) alertBuilder.init()
    return alertBuilder
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> {
    val alertBuilder = AndroidAlertBuilder(this)
    alertBuilder.init()
    return alertBuilder
}

fun Context.toast(message: CharSequence): Toast =
        Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
