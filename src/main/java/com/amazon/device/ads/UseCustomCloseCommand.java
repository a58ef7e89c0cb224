/*
 * Reads the "shouldUseCustomClose" flag and forwards it to the display controller's useCustomClose
 * setting.
 */
package com.amazon.device.ads;

import java.util.Map;

class UseCustomCloseCommand extends AdCommand {
    UseCustomCloseCommand(Map<String, String> parameters, AdContext adContext) {
        super(parameters, adContext);
    }

    @Override
    void execute() {
        boolean shouldUseCustomClose = getBoolean("shouldUseCustomClose");
        adContext.getDisplayController().useCustomClose(shouldUseCustomClose);
    }
}
