package cn.calsaza.hncourierlibrary.function.command.base;

import java.util.Map;
import java.util.function.Consumer;

/**
 * A command that Control runs; it answers through the callback.
 */
public interface Command {

    void execute(Map<String, String> params, Consumer<Object> callback);
}
