package cn.calsaza.hncourierlibrary.function.event;

/**
 * Posted when an order's detail is opened, so the notice hides.
 */
public class EventOnViewDetail {
}
