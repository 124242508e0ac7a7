package com.zallazo.user

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class APIVersionServerErrorAlert(apivc: LoginActivity.APIVersionClass) :
    (AlertBuilder<out DialogInterface>) -> Unit {
    private val owner = apivc
    override operator fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK") { owner.loginActivity.finishAffinity() }
        builder.onCancelled { owner.loginActivity.finishAffinity() }
    }
}
