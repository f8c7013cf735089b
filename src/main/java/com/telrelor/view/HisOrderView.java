/*
 * Plain holder for one row of the history waybill list: the view references of the row plus the
 * order code, goods, status, status time and collect flag it displays.
 */
package com.telrelor.view;

import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 历史运单列表行的控件与数据
 *
 */
public class HisOrderView {
    public TextView company_name, company_line, order_code, huowu1, huowu2, huowu3, curr_status, curr_status_time;
    public RelativeLayout huowu2_layout, huowu3_layout, item_view, curr_status_layout;
    public Button order_collect;
    public String orderCode, companyGoods, orderStatus, statusTime;
    public boolean ifCollect;
}
