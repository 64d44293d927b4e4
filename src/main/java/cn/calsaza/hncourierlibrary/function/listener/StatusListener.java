package cn.calsaza.hncourierlibrary.function.listener;

/**
 * Told when a bridge action starts and ends.
 */
public interface StatusListener {

    void start();

    void end();
}
