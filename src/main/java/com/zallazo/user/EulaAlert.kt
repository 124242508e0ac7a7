/*
 * Configures an Anko alert builder for the EULA prompt, giving OK, Cancel and dismissal each a
 * handler bound to the LoginActivity.
 */
package com.zallazo.user

import android.content.DialogInterface

import com.zallazo.R

import org.jetbrains.anko.AlertBuilder

/**
 * The EULA widget.
 */
internal class EulaAlert(private val activity: LoginActivity) : (AlertBuilder<out DialogInterface>) -> Unit
{
  override operator fun invoke(builder: AlertBuilder<out DialogInterface>)
  {
    builder.positiveButton("OK", EulaAcceptButton(activity))
    builder.negativeButton(activity.getString(R.string.cancel), EulaDeclineButton(activity))
    // Dismissing without pressing a button is treated the same as declining.
    builder.onCancelled(EulaCancelledHandler(activity))
  }
}
