/*
 * Immutable description of one payment option (display name, drawable resource id and type
 * string), fixed by the constructor and drawn as a selectable row by PaymentMethodAdapter.
 */
package com.callalix.app.ui.recharge;

public class PaymentMethod {
    private String name;       // 支付方式名称
    private int iconResId;     // 图标资源ID
    private String type;       // 支付方式类型
    
    public PaymentMethod(String name, int iconResId, String type) {
        this.name = name;
        this.iconResId = iconResId;
        this.type = type;
    }
    
    public String getName() {
        return name;
    }
    
    public int getIconResId() {
        return iconResId;
    }
    
    public String getType() {
        return type;
    }
}
