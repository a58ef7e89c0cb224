/*
 * Builds a video request from the command's parameters and passes it to the display controller's
 * playVideo.
 */
package com.amazon.device.ads;

import java.util.Map;

class PlayVideoCommand extends AdCommand {
    PlayVideoCommand(final Map<String, String> parameters, AdContext adContext) {
        super(parameters, adContext);
    }

    @Override
    void execute() {
        // position holds x, y, width and height; an x of -1 means no explicit bounds
        Integer[] bounds = getIntegerArray("position");
        Controller.Dimensions videoBounds = null;
        // On the no-bounds path videoBounds stays null and is passed to playVideo as null, and the
        // other three entries are never read.
        if (bounds[0] != -1) {
            videoBounds = new Controller.Dimensions();
            videoBounds.x = bounds[0];
            videoBounds.y = bounds[1];
            videoBounds.width = bounds[2];
            videoBounds.height = bounds[3];
        }
        String url = getString("url");
        Controller.PlayerProperties props = new Controller.PlayerProperties();
        // The fourth flag is always true whatever the parameters say, and the arguments must keep
        // the order setProperties declares.
        props.setProperties(getBoolean("audioMuted"),
                getBoolean("autoPlay"),
                getBoolean("controls"),
                true,
                getBoolean("loop"),
                getString("startStyle"),
                getString("stopStyle"));
        adContext.getDisplayController().playVideo(url, videoBounds, props);
    }
}
