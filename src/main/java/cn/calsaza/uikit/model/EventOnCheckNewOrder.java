package cn.calsaza.uikit.model;

/**
 * Posted when the polling finds a new order: the sound to play and the order to show.
 */
public class EventOnCheckNewOrder {

    private final String orderMusic;
    private final OrderInfo orderInfo;

    public EventOnCheckNewOrder(String orderMusic, OrderInfo orderInfo) {
        this.orderMusic = orderMusic;
        this.orderInfo = orderInfo;
    }

    public String getOrderMusic() {
        return orderMusic;
    }

    public OrderInfo getOrderInfo() {
        return orderInfo;
    }
}
