package cn.calsaza.hncourierlibrary.function.command.base;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Runs commands; the callers don't need to know what carries them out.
 */
public enum Control {
    INSTANCE;

    public void doCommand(Command command, Map<String, String> params, Consumer<Object> callback) {
        command.execute(params, callback);
    }
}
