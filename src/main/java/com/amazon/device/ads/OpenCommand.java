/*
 * Reads the "url" parameter and hands it to the context's URL handler to open.
 */
package com.amazon.device.ads;

import java.util.Map;

class OpenCommand extends AdCommand {
    OpenCommand(Map<String, String> parameters, AdContext adContext) {
        super(parameters, adContext);
    }

    @Override
    void execute() {
        String url = getString("url");
        adContext.getUrlHandler().open(url);
    }
}
