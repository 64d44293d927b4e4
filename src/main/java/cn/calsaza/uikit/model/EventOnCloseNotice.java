package cn.calsaza.uikit.model;

/**
 * Posted when the new-order notice is closed.
 */
public class EventOnCloseNotice {
}
