/*
 * Turns a command name plus its string parameters into an AdCommand subclass bound to an
 * AdContext. A static initializer fills one shared map from name to creator when the class loads.
 * create looks the name up and delegates to the creator it finds. Each creator just calls the
 * constructor of one command class, so adding a command means adding one entry here.
 */
package com.amazon.device.ads;

import java.util.HashMap;
import java.util.Map;

class CommandFactory {
    private static interface CommandCreator {
        AdCommand create(Map<String, String> parameters, AdContext adContext);
    }

    /**
     * Shared by all callers; it is written only by the static initializer below and only read
     * afterwards.
     */
    private static Map<String, CommandCreator> commands;

    static {
        commands = new HashMap<String, CommandCreator>();

        commands.put("close", new CommandCreator() {
            @Override
            public AdCommand create(Map<String, String> parameters, AdContext adContext) {
                return new CloseCommand(parameters, adContext);
            }
        });

        commands.put("expand", new CommandCreator() {
            @Override
            public AdCommand create(Map<String, String> parameters, AdContext adContext) {
                return new ExpandCommand(parameters, adContext);
            }
        });

        commands.put("usecustomclose", new CommandCreator() {
            @Override
            public AdCommand create(Map<String, String> parameters, AdContext adContext) {
                return new UseCustomCloseCommand(parameters, adContext);
            }
        });

        commands.put("open", new CommandCreator() {
            @Override
            public AdCommand create(Map<String, String> parameters, AdContext adContext) {
                return new OpenCommand(parameters, adContext);
            }
        });

        // Keys are matched exactly and case-sensitively by the HashMap, so this camel-case key
        // accepts "playVideo" but not "playvideo".
        commands.put("playVideo", new CommandCreator() {
            @Override
            public AdCommand create(Map<String, String> parameters, AdContext adContext) {
                return new PlayVideoCommand(parameters, adContext);
            }
        });

        commands.put("log", new CommandCreator() {
            @Override
            public AdCommand create(Map<String, String> parameters, AdContext adContext) {
                return new LogCommand(parameters, adContext);
            }
        });
    }

    /**
     * Returns null when the name is not registered, for example "resize", so callers must check
     * the result before executing it.
     */
    static AdCommand create(String name, Map<String, String> parameters, AdContext adContext) {
        CommandCreator commandCreator = commands.get(name);
        if (commandCreator != null) {
            return commandCreator.create(parameters, adContext);
        } else {
            return null;
        }
    }

}
