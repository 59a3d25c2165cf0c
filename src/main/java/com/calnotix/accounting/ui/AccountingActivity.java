/*
 * Screen for entering a new bill, or editing one passed in the intent's bill extra. It loads
 * categories and books from the default Realm and splits categories into expense and income lists.
 * The current list is shown in a five-column grid. Selecting a category opens the KeyboardView,
 * whose onConfirm builds or updates the KABill and hands it back as the result. A sliding menu
 * switches between expense and income, and pickers choose the book and date. selectedPosition
 * links the grid selection, each category's isSelected flag and the saved bill. It is -1 when
 * nothing is chosen.
 */
package com.calnotix.accounting.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.calnotix.accounting.R;
import com.calnotix.accounting.base.BaseActivity;
import com.calnotix.accounting.bean.KABill;
import com.calnotix.accounting.bean.KABook;
import com.calnotix.accounting.bean.KACategory;
import com.calnotix.accounting.ui.adapter.BillingCategoryAdapter;
import com.calnotix.accounting.util.DateFormatUtil;
import com.calnotix.accounting.widgets.GridSpacingDecoration;
import com.calnotix.accounting.widgets.KeyboardView;
import com.calnotix.callkit.core.EventBus;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AccountingActivity extends BaseActivity implements View.OnClickListener, KeyboardView.OnConfirmListener {

    private View payChosen;
    private View incomeChosen;
    private KeyboardView keyboard;
    private ViewGroup billTypeMenu;
    private TextView dateView, bookView, titleView;
    /**
     * income picks which category list is shown and the flag saved on the bill. animating is true
     * while the type menu slides, and it blocks switching and toggling.
     */
    private boolean income, animating;
    private RecyclerView recyclerView;
    private BillingCategoryAdapter categoryAdapter;
    private Realm realm;
    /**
     * Filled by refreshCategories from Realm query results, so their items are managed objects
     * tied to the realm field.
     */
    private List<KACategory> expenseCategories = new ArrayList<>(), incomeCategories = new ArrayList<>();
    /**
     * Index into the category list now shown, or -1 for no selection.
     */
    private int selectedPosition = -1;
    /**
     * Set only in edit mode from the intent's bill extra. Null means a new bill.
     */
    private KABill editingBill;
    private Date billDate;
    /**
     * Slide distance of the type menu in pixels. The menu rests at -menuHeight when hidden.
     */
    private int menuHeight;
    /**
     * Built on first use and reused afterwards. It keeps the books list it was given at that time.
     */
    private OptionsPickerView<KABook> bookPicker;
    private List<KABook> books = new ArrayList<>();
    private KABook selectedBook;

    /**
     * Ignored while the menu animates. Choosing the other type swaps the category list, the chosen
     * markers and the title. The menu is toggled whether or not the type changed.
     */
    private void switchBillType(boolean toIncome) {
        if (animating) {
            return;
        }

        if (toIncome != this.income) {
            this.income = toIncome;
            refreshCategories();

            if (toIncome) {
                payChosen.setVisibility(View.GONE);
                incomeChosen.setVisibility(View.VISIBLE);
                titleView.setText("收入");
            } else {
                payChosen.setVisibility(View.VISIBLE);
                incomeChosen.setVisibility(View.GONE);
                titleView.setText("支出");
            }
        }
        toggleBillTypeMenu();
    }

    /**
     * Reloads from Realm only when one of the cached lists is empty, which onRestart forces by
     * emptying the expense list. It then moves the selection into the list being shown. In edit
     * mode it marks the bill's category; otherwise selection is cleared. Example: switching from
     * expense with item 3 selected, for a new bill, clears item 3's flag through the adapter's old
     * data and sets selectedPosition to -1.
     */
    private void refreshCategories() {
        if (expenseCategories.size() == 0 || incomeCategories.size() == 0 || books.size() == 0) {
            if (realm == null) {
                // Opened lazily on the first load and closed in onDestroy.
                realm = Realm.getDefaultInstance();
            }
            expenseCategories.clear();
            incomeCategories.clear();
            RealmResults<KACategory> categories = realm.where(KACategory.class).findAll();
            for (KACategory category : categories) {
                if (category.realmGet$incomeFlag()) {
                    incomeCategories.add(category);
                } else {
                    expenseCategories.add(category);
                }
            }
            // Books are copied out of Realm as plain objects for the picker and selectedBook.
            books = realm.copyFromRealm(realm.where(KABook.class).findAll());
        }

        List<KACategory> categoryList = income ? incomeCategories : expenseCategories;
        // The pick in the list shown so far is cleared, so it doesn't stay marked beside a new one.
        if (selectedPosition > -1 && categoryAdapter.getItem(selectedPosition) != null) {
            categoryAdapter.getItem(selectedPosition).isSelected = false;
        }
        // indexOf gives -1 when the bill's category isn't in this list, for example one of the
        // other type, so nothing is marked.
        selectedPosition = editingBill == null ? -1 : categoryList.indexOf(editingBill.realmGet$category());
        if (selectedPosition > -1) {
            categoryList.get(selectedPosition).isSelected = true;
        }
        // setNewData runs after the flags are set, so the grid draws the new selection.
        if (income) {
            categoryAdapter.setNewData(incomeCategories);
        } else {
            categoryAdapter.setNewData(expenseCategories);
        }
    }

    /**
     * Opens a wheel at billDate showing only year, month and day. A choice replaces billDate,
     * which becomes the bill's time on confirm.
     */
    private void showDatePicker() {
        Calendar c = Calendar.getInstance();
        c.setTime(billDate);
        int color = getResources().getColor(R.color.item_text_major);
        new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                billDate = date;
                updateDateText();
            }
        }).setType(new boolean[]{true, true, true, false, false, false}).setContentSize(18).setTitleSize(20).setTitleText("选择时间").setOutSideCancelable(false).isCyclic(true)
                .setTitleColor(color).setSubmitColor(color).setCancelColor(color)
                .setDate(c)
                .setLabel("年", "月", "日", "时", "分", "秒")
                .isCenterLabel(false).isDialog(false).build().show();
    }

    /**
     * Formats billDate as month and day, adding a today marker when the date is today.
     */
    private void updateDateText() {
        String text = new SimpleDateFormat("MM月dd日", Locale.getDefault()).format(billDate);
        if (DateFormatUtil.isToday(billDate)) {
            text += "(今天)";
        }
        dateView.setText(text);
    }

    /**
     * options1 indexes the books list as it was when the picker was set up, and the choice also
     * updates the book label.
     */
    private void showBookPicker() {
        if (bookPicker == null) {
            OptionsPickerView.Builder builder = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int options2, int options3, View v) {
                    selectedBook = books.get(options1);
                    bookView.setText(selectedBook.realmGet$name());
                }
            });
            int color = getResources().getColor(R.color.item_text_major);
            builder.setSubmitColor(color).setCancelColor(color).setTitleText("选择账本").setTitleColor(color);
            bookPicker = new OptionsPickerView<>(builder);

            bookPicker.setPicker(books);
        }
        bookPicker.show();
    }

    /**
     * A non-zero translationY means the menu is hidden; onCreate parks it at -menuHeight. In that
     * case it is made visible and slides down to 0. Otherwise it slides up by its height and is
     * set GONE when the slide ends. animating is true for the length of each 250 ms slide.
     */
    private void toggleBillTypeMenu() {
        if (billTypeMenu.getTranslationY() != 0) {
            // show
            billTypeMenu.setVisibility(View.VISIBLE);

            // The chosen markers are set to match income before the menu appears.
            if (income) {
                payChosen.setVisibility(View.GONE);
                incomeChosen.setVisibility(View.VISIBLE);
            } else {
                payChosen.setVisibility(View.VISIBLE);
                incomeChosen.setVisibility(View.GONE);
            }

            billTypeMenu.animate().translationY(0).setInterpolator(new DecelerateInterpolator())
                    .setDuration(250)
                    .withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            animating = true;
                        }
                    })
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            animating = false;
                        }
                    })
                    .start();
        } else {
            // hide
            billTypeMenu.animate().translationY(-menuHeight).setInterpolator(new DecelerateInterpolator())
                    .setDuration(250)
                    .withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            animating = true;
                        }
                    })
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            animating = false;
                            billTypeMenu.setVisibility(View.GONE);
                        }
                    })
                    .start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.page_back:
                finish();
                break;
            case R.id.page_title:
                if (!animating) {
                    toggleBillTypeMenu();
                }
                break;
            case R.id.pay:
                switchBillType(false);
                break;
            case R.id.income:
                switchBillType(true);
                break;
            case R.id.book:// 切换账本
                showBookPicker();
                break;
            case R.id.date:// 选择记账日期
                showDatePicker();
                break;
            // Coming back from the category manager runs onRestart, which reloads the categories.
            case R.id.category:// 管理账单类别
                startActivity(new Intent(this, CategoryManagerActivity.class));
                break;
        }
    }

    /**
     * Does nothing unless the amount is positive and a category is selected. In edit mode the
     * fields are set on editingBill, and createTime and billId stay as they were. A new bill gets
     * a random UUID id and uses billDate as both its create and update time. It is written in a
     * Realm transaction and posted on the EventBus. In both cases the bill goes back to the caller
     * as the bill extra.
     */
    @Override
    public void onConfirm(float money, String remark) {
        if (money > 0 && selectedPosition > -1) {
            KABill bill;
            if (editingBill != null) {
                bill = editingBill;
                bill.realmSet$book(selectedBook);
                bill.realmSet$category(categoryAdapter.getItem(selectedPosition));
                // An empty remark leaves any earlier remark in place.
                if (!TextUtils.isEmpty(remark)) {
                    bill.realmSet$remark(remark);
                }
                bill.realmSet$money(money);
                bill.realmSet$incomeFlag(income);
                bill.realmSet$updateTime(billDate);
            } else {
                bill = new KABill();
                bill.realmSet$billId(UUID.randomUUID().toString());
                bill.realmSet$book(selectedBook);
                bill.realmSet$category(categoryAdapter.getItem(selectedPosition));
                if (!TextUtils.isEmpty(remark)) {
                    bill.realmSet$remark(remark);
                }
                bill.realmSet$money(money);
                bill.realmSet$incomeFlag(income);
                bill.realmSet$createTime(billDate);
                bill.realmSet$updateTime(billDate);

                // Realm only allows writes inside a transaction, so the copy sits between begin
                // and commit.
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(bill);
                realm.commitTransaction();
                EventBus.post(bill);
            }

            // For a new bill this is the unmanaged object built above, not the copy that
            // copyToRealmOrUpdate returns.
            setResult(RESULT_OK, new Intent().putExtra("bill", (Parcelable) bill));
            finish();
        }
    }

    /**
     * Order matters here. editingBill is read first because billDate, income and the keyboard
     * depend on it. refreshCategories runs before selectedBook because a new bill takes the first
     * book. At least one book has to exist for that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounting);
        setupTitleBar();
        editingBill = getIntent().getParcelableExtra("bill");
        // A new bill starts at the current time, while an edited one keeps its update time.
        billDate = editingBill == null ? new Date(System.currentTimeMillis()) : editingBill.realmGet$updateTime();
        income = editingBill != null && editingBill.realmGet$incomeFlag();
        keyboard = new KeyboardView(findViewById(R.id.keyboard), this);

        if (editingBill != null) {
            keyboard.setRemark(editingBill.realmGet$remark());
            // Two decimals with Locale.US, so the separator is always a dot; for example 12.5
            // becomes 12.50.
            keyboard.setResult(String.format(Locale.US, "%.2f", editingBill.realmGet$money()));
            // In edit mode the keyboard opens at once, since the bill's category is already
            // selected.
            keyboard.show();
        }
        recyclerView = findView(R.id.rv);
        dateView = findView(R.id.date);
        bookView = findView(R.id.book);
        titleView = findView(R.id.page_title);
        payChosen = findView(R.id.pay_chosen);
        incomeChosen = findView(R.id.income_chosen);
        billTypeMenu = findView(R.id.bill_type_menu);

        findViewById(R.id.category).setOnClickListener(this);
        findViewById(R.id.page_back).setOnClickListener(this);
        findViewById(R.id.page_title).setOnClickListener(this);
        findViewById(R.id.pay).setOnClickListener(this);
        findViewById(R.id.income).setOnClickListener(this);
        findViewById(R.id.book).setOnClickListener(this);
        findViewById(R.id.date).setOnClickListener(this);

        titleView.setText(income ? "收入" : "支出");
        menuHeight = getResources().getDimensionPixelSize(R.dimen.x282);
        // The menu starts at -menuHeight, the offset toggleBillTypeMenu reads as hidden.
        billTypeMenu.setTranslationY(-menuHeight);
        billTypeMenu.setVisibility(View.GONE);

        // The adapter starts empty, and refreshCategories gives it its list.
        categoryAdapter = new BillingCategoryAdapter(null);
        refreshCategories();
        selectedBook = editingBill == null ? books.get(0) : editingBill.realmGet$book();
        bookView.setText(selectedBook.realmGet$name());
        updateDateText();

        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        recyclerView.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.x80),
                getResources().getDimensionPixelSize(R.dimen.x37), false));
        // Single-choice toggle. Tapping a different item first clears the old item's mark. Tapping
        // the selected item again unselects it and hides the keyboard. Example: with item 2
        // selected, tapping 4 unmarks 2, marks 4 and sets selectedPosition to 4. Tapping 4 again
        // sets it back to -1.
        recyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                KACategory category = categoryAdapter.getItem(position);

                if (selectedPosition > -1 && selectedPosition != position) {// 不允许多选
                    KACategory oldSelectedItem = categoryAdapter.getItem(selectedPosition);
                    if (oldSelectedItem != null) {
                        // The old item was selected, so flipping its flag clears it.
                        oldSelectedItem.isSelected = !oldSelectedItem.isSelected;
                        adapter.notifyItemChanged(selectedPosition);
                    }
                }
                if (category != null) {
                    category.isSelected = !category.isSelected;
                    adapter.notifyItemChanged(position);
                    if (category.isSelected) {
                        keyboard.show();
                        selectedPosition = position;
                    } else {
                        keyboard.dismiss();
                        selectedPosition = -1;
                    }
                }
            }
        });
        recyclerView.setAdapter(categoryAdapter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reads the categories again, as the category manager may have changed them.
        expenseCategories.clear();
        refreshCategories();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm opened in refreshCategories. After this the managed category objects
        // can no longer be read.
        realm.close();
    }
}
