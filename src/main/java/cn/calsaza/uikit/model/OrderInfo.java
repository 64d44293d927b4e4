/*
 * Read-only holder for one new order: the fields have getters but no setters or constructor that
 * fills them.
 */
package cn.calsaza.uikit.model;

/**
 * A courier's new order as the server sends it under "info".
 */
public class OrderInfo {

    /**
     * The three kinds of order; type holds one of them.
     */
    public enum OrderType {
        waimai, paotui, shop
    }

    private String url;
    private int count;
    private String title;
    private String distance;
    private OrderType type;

    public String getUrl() {
        return url;
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public String getDistance() {
        return distance;
    }

    public OrderType getType() {
        return type;
    }
}
