/*
 * Keeps a process-wide registry of products by id, filled by regProduct, and the state of one
 * order for one product id. An order looks up its name in that registry when asked. Its count,
 * price, channel, extra text, status and error reason are set on it by callers.
 */
package com.netease.ntunisdk.base;

import java.util.HashMap;
import java.util.Map;

/**
 * An order of one product, and the registry of the products the game sells.
 */
public class OrderInfo {
    /**
     * Shared by all orders and keyed by product id; registering the same id again replaces the
     * earlier entry.
     */
    private static final Map<String, Product> sProducts = new HashMap<String, Product>();

    /**
     * The only field fixed at construction; it is the key into sProducts.
     */
    private final String mProductId;
    private int mCount;
    private float mProductCurrentPrice;
    private String mOrderId = "";
    private String mOrderChannel;
    private String mOrderEtc;
    private int mOrderStatus;
    /**
     * Empty rather than null until a reason is set, so toString prints "reason=" with nothing
     * after it.
     */
    private String mOrderErrReason = "";

    private static class Product {
        final String name;
        final float price;
        final int count;
        final Map<String, String> sdkPidMap;

        Product(String name, float price, int count, Map<String, String> sdkPidMap) {
            this.name = name;
            this.price = price;
            this.count = count;
            this.sdkPidMap = sdkPidMap;
        }
    }

    public static void regProduct(String pid, String name, float price, int count) {
        // Registers the product with no per-channel id map (null).
        regProduct(pid, name, price, count, null);
    }

    /**
     * @param sdkPidMap the product's id under each channel (channel name -> channel's product id)
     */
    public static void regProduct(String pid, String name, float price, int count, Map<String, String> sdkPidMap) {
        // Replaces any product already under pid. The Product keeps the passed map reference
        // itself, and that map may be null.
        sProducts.put(pid, new Product(name, price, count, sdkPidMap));
    }

    public OrderInfo(String pid) {
        mProductId = pid;
    }

    /**
     * The registered name of the product, null for a product never registered.
     */
    public String getProductName() {
        // Looked up on each call, so a product registered or replaced after this order was made is
        // reflected here.
        Product product = sProducts.get(mProductId);
        return product == null ? null : product.name;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public float getProductCurrentPrice() {
        return mProductCurrentPrice;
    }

    public void setProductCurrentPrice(float price) {
        mProductCurrentPrice = price;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public void setOrderChannel(String channel) {
        mOrderChannel = channel;
    }

    public void setOrderEtc(String etc) {
        mOrderEtc = etc;
    }

    /**
     * 2 paid, 3 failed (with the reason in getOrderErrReason); 0 until the channel answers.
     */
    public int getOrderStatus() {
        return mOrderStatus;
    }

    public void setOrderStatus(int status) {
        mOrderStatus = status;
    }

    public String getOrderErrReason() {
        return mOrderErrReason;
    }

    public void setOrderErrReason(String reason) {
        mOrderErrReason = reason;
    }

    @Override
    public String toString() {
        // Leaves out the order id and the product name; only the fields kept on the order are
        // printed.
        return "OrderInfo{pid=" + mProductId + ", count=" + mCount + ", price=" + mProductCurrentPrice
                + ", channel=" + mOrderChannel + ", etc=" + mOrderEtc + ", status=" + mOrderStatus
                + ", reason=" + mOrderErrReason + "}";
    }
}
