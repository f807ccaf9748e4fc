package xyz.ralrilia.regulib.ble

/**
 * Internal function to send characteristic write result to the channel
 */
internal suspend fun BLEPeripheralView.sendCharacteristicWrite(status: Int) {
    // Sends every status unfiltered, including failures; receivers must check for success.
    writeCharacteristicChannel.send(status)
}
