/*
 * Shows one stored bill found by the "id" extra, lets the user change its remark or send it to
 * AccountingActivity for a full edit, and writes the result back. onCreate queries Realm and keeps
 * a detached copy in bill. showBill paints that copy, onActivityResult merges the edited fields
 * into it and repaints, and onClick either deletes the stored row or saves the copy. The realm
 * instance opened in onCreate is shared by every handler and closed in onDestroy, and only the
 * save and delete branches write to the database.
 */
package com.calnotix.accounting.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotix.accounting.R;
import com.calnotix.accounting.base.BaseActivity;
import com.calnotix.accounting.bean.KABill;
import com.calnotix.accounting.util.DateFormatUtil;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BillDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Detached copy made by copyFromRealm, so its setters can run outside a transaction; changes
     * stay in memory until the save branch writes them.
     */
    private KABill bill;
    private Realm realm;
    private TextView dateText;
    private TextView moneyText;
    private ImageView iconView;
    private TextView nameText;
    private EditText remarkEdit;
    /**
     * Key used for both the first lookup and the fresh query in the delete branch.
     */
    private String billId;
    private TextView limitText;

    private void showBill() {
        // Shows the month-and-day pattern, two spaces, then the time text from DateFormatUtil,
        // both taken from updateTime.
        dateText.setText(new SimpleDateFormat("MM月dd日", Locale.getDefault())
                .format(bill.realmGet$updateTime()) + "  " + DateFormatUtil.formatTime(bill.realmGet$updateTime()));
        // Finds the icon by name: the category's icon name plus "_selected", looked up among
        // mipmap resources of the app package; getIdentifier returns 0 when no resource has that
        // name.
        int id = getResources().getIdentifier(bill.realmGet$category().realmGet$icon() + "_selected", "mipmap",
                "com.calnotix.accounting");
        // The background selector depends on the income flag, and setSelected(true) below puts it
        // in its selected state to match the "_selected" image.
        iconView.setBackgroundResource(bill.realmGet$incomeFlag() ?
                R.drawable.sel_billing_income_cg : R.drawable.sel_billing_pay_cg);
        iconView.setSelected(true);
        iconView.setImageResource(id);
        int color = getResources().getColor(bill.realmGet$incomeFlag() ? R.color.income : R.color
                .colorPrimary);
        // The sign comes from the income flag and the amount has two decimals, so 12.5 shows as
        // "+12.50" for income and "-12.50" for an expense.
        moneyText.setText(String.format(Locale.getDefault(), bill.realmGet$incomeFlag() ? "+%.2f" : "-%.2f", bill
                .realmGet$money()));
        moneyText.setTextColor(color);
        nameText.setText(bill.realmGet$category().realmGet$title());
        remarkEdit.setText(bill.realmGet$remark());
        // Moves the cursor to the end of the remark; skipped when the remark is null or empty.
        if (!TextUtils.isEmpty(bill.realmGet$remark()))
            remarkEdit.setSelection(bill.realmGet$remark().length());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code sent by the edit branch; a cancelled edit leaves the copy
        // unchanged.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            KABill result = data.getParcelableExtra("bill");
            // Fields are copied one by one into the existing object, so bill keeps its own billId
            // while taking the edited book, category, time, flag, amount and remark.
            bill.realmSet$book(result.realmGet$book());
            bill.realmSet$category(result.realmGet$category());
            bill.realmSet$updateTime(result.realmGet$updateTime());
            bill.realmSet$incomeFlag(result.realmGet$incomeFlag());
            bill.realmSet$money(result.realmGet$money());
            bill.realmSet$remark(result.realmGet$remark());
            showBill();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_details);
        setupTitleBar();
        billId = getIntent().getStringExtra("id");
        realm = Realm.getDefaultInstance();
        KABill result = realm.where(KABill.class).equalTo("billId", billId).findFirst();
        // If no bill has this id, the screen closes before any view is wired, and the return keeps
        // showBill from running with a null bill.
        if (result == null) {
            finish();
            return;
        }
        bill = realm.copyFromRealm(result);
        findView(R.id.page_back).setOnClickListener(this);
        findView(R.id.del).setOnClickListener(this);
        findView(R.id.edit).setOnClickListener(this);
        findView(R.id.save).setOnClickListener(this);
        dateText = findView(R.id.date);
        moneyText = findView(R.id.money);
        limitText = findView(R.id.limit);
        nameText = findView(R.id.name);
        iconView = findView(R.id.icon);
        remarkEdit = findView(R.id.remark);
        remarkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the remark length against 300, e.g. "42/300"; the watcher only updates
                // this label.
                limitText.setText(s.length() + "/300");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        showBill();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.page_back:
                finish();
                break;
            case R.id.del:
                // The bill is looked up again by billId because deleteFromRealm needs a managed
                // object, not the detached copy.
                realm.beginTransaction();
                KABill stored = realm.where(KABill.class).equalTo("billId", billId).findFirst();
                stored.deleteFromRealm();
                realm.commitTransaction();
                finish();
                break;
            case R.id.edit:
                // Sends the detached copy as a Parcelable; the edited bill comes back in
                // onActivityResult under request code 1001.
                startActivityForResult(new Intent(this, AccountingActivity.class)
                                .putExtra("bill", (Parcelable) bill),
                        1001);
                break;
            case R.id.save:
                // Takes the remark from the edit box at save time, so typed text replaces any
                // remark that came back from the edit screen.
                bill.realmSet$remark(remarkEdit.getText().toString());
                realm.beginTransaction();
                // Writes the whole copy, including any fields merged from the edit screen.
                realm.copyToRealmOrUpdate(bill);
                realm.commitTransaction();
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the instance opened in onCreate, which is also opened when onCreate finishes
        // early.
        realm.close();
    }
}
