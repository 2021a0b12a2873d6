/*
 * Runs the update check by handing this service to Updater.checkAndInstall.
 */
package com.dorrivik

internal suspend fun VoiceBubbleService.runUpdateCheck() {
    Updater.checkAndInstall(this)
}
