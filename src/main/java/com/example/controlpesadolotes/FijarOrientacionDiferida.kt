package com.example.controlpesadolotes

import android.app.Activity
import android.content.pm.ActivityInfo
import kotlinx.coroutines.delay

private suspend fun fijarOrientacionDiferida(act: Activity) {
    // If the coroutine is cancelled during this 2500 ms wait, the orientation is never changed.
    delay(2500)
    // Tras la espera se vuelve a permitir la rotación libre por sensor
    act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
}
