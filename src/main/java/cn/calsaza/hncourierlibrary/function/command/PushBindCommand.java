package cn.calsaza.hncourierlibrary.function.command;

import cn.calsaza.hncourierlibrary.function.command.base.Command;
import cn.calsaza.hncourierlibrary.function.receiver.PushBindReceiver;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Binds the push service to the user id under KEY_USER_ID; answers true or false.
 */
public class PushBindCommand implements Command {

    public static final String KEY_USER_ID = "cn.calsaza.business.Constant.userId";

    private final PushBindReceiver receiver;

    public PushBindCommand(PushBindReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void execute(Map<String, String> params, Consumer<Object> callback) {
        callback.accept(receiver.bind(params.get(KEY_USER_ID)));
    }
}
