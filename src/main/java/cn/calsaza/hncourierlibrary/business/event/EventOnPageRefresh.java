package cn.calsaza.hncourierlibrary.business.event;

/**
 * Asks the page in the foreground to reload.
 */
public class EventOnPageRefresh {
}
