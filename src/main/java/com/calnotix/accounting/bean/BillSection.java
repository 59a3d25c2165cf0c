/*
 * Turns a list of bills into the flat list a sectioned adapter shows, with a header row before
 * each run of bills whose update times fall on the same day. Headers are made with the
 * two-argument constructor, and bill rows wrap one KABill each. A second pass walks the list
 * backwards and gives each header the summed income and pay of the bills under it. Grouping
 * depends on input order, because each bill is compared only with the one before it.
 */
package com.calnotix.accounting.bean;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.calnotix.accounting.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BillSection extends SectionEntity<KABill> {

    public Date time;
    public float totalIncome;
    public float totalPay;

    public BillSection(KABill bill) {
        super(bill);
    }

    public BillSection(boolean isHeader, String header, Date time) {
        super(isHeader, header);
        this.time = time;
    }

    /**
     * 切割bill数据
     */
    public static List<BillSection> convert(List<KABill> bills) {
        // An empty input yields an empty list. A null list throws when the loop starts.
        List<BillSection> billSections = new ArrayList<>();
        List<BillSection> returnSections = new ArrayList<>();
        for (KABill bill : bills) {
            billSections.add(new BillSection(bill));
        }
        for (int i = 0; i < billSections.size(); i++) {
            BillSection bill = billSections.get(i);
            if (i == 0) {
                // The first bill always opens a section, so the result starts with a header dated
                // by that bill's update time.
                returnSections.add(new BillSection(true, null, bill.t.realmGet$updateTime()));
                returnSections.add(bill);
            } else {
                BillSection previous = billSections.get(i - 1);
                // Only the preceding bill is compared, so the input must already be ordered by
                // day. For example, days A, B, A give three headers, not two.
                if (DateFormatUtil.isSameDay(bill.t.realmGet$updateTime(), previous.t.realmGet$updateTime())) {
                    returnSections.add(bill);
                } else {
                    returnSections.add(new BillSection(true, null, bill.t.realmGet$updateTime()));
                    returnSections.add(bill);
                }
            }
        }

        float incomeCache = 0;
        float payCache = 0;

        // Walk backwards so each header receives the totals of the bills that follow it
        for (int i = returnSections.size() - 1; i > -1; i--) {
            BillSection bill = returnSections.get(i);
            if (bill.isHeader) {
                bill.totalIncome = incomeCache;
                bill.totalPay = payCache;
                // Reset here so the next header further up sums only the bills between it and this
                // one.
                incomeCache = 0;
                payCache = 0;
            } else {
                // Example: the bills +30 income, 20 pay and 5 pay under one header give that
                // header totalIncome 30 and totalPay 25.
                incomeCache += bill.t.realmGet$incomeFlag() ? bill.t.realmGet$money() : 0;
                payCache += bill.t.realmGet$incomeFlag() ? 0 : bill.t.realmGet$money();
            }
        }

        return returnSections;
    }

}
