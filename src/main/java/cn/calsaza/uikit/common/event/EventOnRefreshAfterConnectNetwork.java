package cn.calsaza.uikit.common.event;

/**
 * Posted when the network comes back after it was lost.
 */
public class EventOnRefreshAfterConnectNetwork {
}
