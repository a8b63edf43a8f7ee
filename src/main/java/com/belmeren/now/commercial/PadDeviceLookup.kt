/*
 * Looks up an input device by id, giving null when no device has that id.
 */
package com.belmeren.now.commercial

import android.view.InputDevice

internal object PadDeviceLookup : (Int) -> InputDevice? {
    override fun invoke(id: Int): InputDevice? = InputDevice.getDevice(id)
}
