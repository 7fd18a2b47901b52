/*
 * Immutable holder for one purchase entry. PurchaseRecordActivity builds it from the decrypted
 * JSON fields order_no, pname, price, from, status and create_time, and PurchaseRecordAdapter
 * reads it through the getters to fill a list row. All values, price included, are kept as the
 * strings the server sent.
 */
package com.callalix.app.ui.recharge;

public class PurchaseRecord {
    private String orderNo;
    private String pname;
    private String price;
    private String from;
    private String status;
    private String createTime;

    public PurchaseRecord(String orderNo, String pname, String price, String from, String status, String createTime) {
        this.orderNo = orderNo;
        this.pname = pname;
        this.price = price;
        this.from = from;
        this.status = status;
        this.createTime = createTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getFrom() {
        return from;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getPname() {
        return pname;
    }

    public String getPrice() {
        return price;
    }

    public String getStatus() {
        return status;
    }
}
