/*
 * Shows the selected account book's bills for one calendar month, with a pie-chart header that
 * sums them by category for either income or spending, and a sliding three-column grid panel for
 * switching books. Realm holds the data: onCreate opens the default instance and subscribes to an
 * event bus that closes and reopens the database around a download, hides the sync entry on
 * success and follows a recently saved bill. onViewCreated binds the views and calls refreshAll,
 * which queries the books, picks the first, sets the current month, starts an async bill query and
 * builds the header. The bill query's change listener then refills the list and the pie chart. A
 * server hash check decides whether the sync entry is shown.
 */
package com.calnotix.accounting.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.calnotix.accounting.R;
import com.calnotix.accounting.base.BaseFragment;
import com.calnotix.accounting.bean.BillSection;
import com.calnotix.accounting.bean.CloseRealm;
import com.calnotix.accounting.bean.KABill;
import com.calnotix.accounting.bean.KABook;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.accounting.bean.RestartRealm;
import com.calnotix.accounting.bean.SyncSuccess;
import com.calnotix.accounting.http.DataService;
import com.calnotix.accounting.http.ResultObserver;
import com.calnotix.accounting.ui.BillDetailsActivity;
import com.calnotix.accounting.ui.BookManagerActivity;
import com.calnotix.accounting.ui.SyncActivity;
import com.calnotix.accounting.widgets.GridSpacingDecoration;
import com.calnotix.accounting.widgets.SwipeListener;
import com.calnotix.accounting.widgets.SwipeMenu;
import com.calnotix.accounting.widgets.SwipeState;
import com.calnotix.callkit.bean.event.UserInfoEvent;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.core.EventBus;
import com.calnotix.callkit.util.CryptoUtil;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Slice colours for the pie data set; with more than ten categories the chart library reuses
     * them from the first colour onward.
     */
    public static final int[] PIE_COLORS = {
            Color.parseColor("#FF6FE4"),
            Color.parseColor("#4CE2F8"),
            Color.parseColor("#4D9CEB"),
            Color.parseColor("#6A5EFF"),
            Color.parseColor("#FC8B59"),
            Color.parseColor("#FFBE03"),
            Color.parseColor("#EC57CE"),
            Color.parseColor("#FF8C8C"),
            Color.parseColor("#D17DFF"),
            Color.parseColor("#57D2B7")
    };

    private MainAdapter billAdapter;
    private BookAdapter bookAdapter;
    /**
     * Live query over every book, backing the book grid; its change listener keeps currentBook
     * valid.
     */
    private RealmResults<KABook> bookResults;
    /**
     * Async query for the current book and month; its listener is the only path that fills
     * billAdapter.
     */
    private RealmResults<KABill> billResults;
    /**
     * Midnight on the first day of the shown month, normalised by setCurrentMonth; it is the start
     * of every month query range.
     */
    private Calendar currentMonth;
    /**
     * Selected book; it must be set before loadBills, updateTotals or bindBook run, since all of
     * them read it.
     */
    private KABook currentBook;
    private TextView yearText;
    private TextView monthText;
    private RecyclerView bookList;
    private RecyclerView billList;
    private ViewGroup bookPanel;
    private ViewGroup syncView;
    private TextView differenceText;
    private TextView totalText;
    private TextView totalDescText;
    /**
     * How far the book panel is moved up when hidden; toggleBookPanel treats a translation of 0 as
     * open.
     */
    private int bookPanelHeight;
    private PieChart pieChart;
    private TextView titleText;
    /**
     * True shows income slices and totals, false shows spending.
     */
    private boolean incomeMode;
    /**
     * Main-thread handler that runs delayed deletes, so they can be cancelled together on close or
     * destroy.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private ResultObserver<RespInfo<String, Object>> serverRequest;
    private Disposable busSubscription;
    /**
     * Kept so a view created after the hash check finishes can still apply the result.
     */
    private boolean syncVisible;
    /**
     * Null between a CloseRealm and the following RestartRealm event.
     */
    private Realm realm;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closed in onDestroy or by a CloseRealm event; a RestartRealm event replaces it.
        realm = Realm.getDefaultInstance();

        // Runs before any view exists; setSyncVisible only stores the flag until onViewCreated
        // applies it.
        checkRemoteData();
        busSubscription = EventBus.observe().subscribe(new Consumer<Object>() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void accept(@NonNull Object o) throws Exception {
                if (o instanceof UserInfoEvent) {
                    checkRemoteData();
                } else if (o instanceof CloseRealm) {
                    if (bookResults != null) {
                        bookResults.removeAllChangeListeners();
                        bookResults = null;
                    }
                    if (billResults != null) {
                        billResults.removeAllChangeListeners();
                        billResults = null;
                    }
                    // A delete still waiting for its row animation would run on the closed
                    // instance; the book is replaced by the download anyway.
                    uiHandler.removeCallbacksAndMessages(null);
                    // Realm counts instances per thread, so close is repeated until the count
                    // reaches zero and the file is really released.
                    while (!realm.isClosed()) {
                        realm.close();
                    }
                    // Null here makes onDestroy skip its close call.
                    realm = null;
                } else if (o instanceof RestartRealm) {
                    // Reopens the file named default.realm, the same file the hash check reads,
                    // then rebuilds every query, the grid and the header through refreshAll.
                    realm = Realm.getInstance(new RealmConfiguration.Builder()
                            .name("default.realm")
                            .build());
                    refreshAll();
                } else if (o instanceof SyncSuccess) {
                    setSyncVisible(false);
                } else if (o instanceof KABill) {
                    // A recently saved bill pulls the screen to its book and its income or
                    // spending side; bills are reloaded only if one of them changed. Example:
                    // viewing book A in spending mode, an income bill from book B switches to B,
                    // sets incomeMode true and reloads once.
                    KABill recentUsedBill = (KABill) o;
                    boolean needUpdate = false;
                    for (KABook book : bookResults) {
                        if (book.realmGet$bookId().equals(recentUsedBill.realmGet$book().realmGet$bookId())) {
                            if (!currentBook.realmGet$bookId().equals(book.realmGet$bookId())) {
                                currentBook = book;
                                titleText.setText(currentBook.realmGet$name());
                                bookAdapter.notifyDataSetChanged();
                                needUpdate = true;
                                break;
                            }
                        }
                    }
                    // loadBills' listener redraws the pie chart, so the mode change takes effect
                    // with the reload.
                    if (incomeMode != recentUsedBill.realmGet$incomeFlag()) {
                        needUpdate = true;
                        incomeMode = recentUsedBill.realmGet$incomeFlag();
                    }
                    if (needUpdate) {
                        loadBills();
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        billList = findView(R.id.rv);
        bookList = findView(R.id.book_rv);
        yearText = findView(R.id.year);
        monthText = findView(R.id.month);
        titleText = findView(R.id.page_title);
        bookPanel = findView(R.id.book);
        syncView = findView(R.id.data_sync);
        syncView.setOnClickListener(this);
        // Applies a hash result that may have arrived before the view existed.
        syncView.setVisibility(syncVisible ? View.VISIBLE : View.GONE);
        findView(R.id.book_manager).setOnClickListener(this);
        findView(R.id.sel_date).setOnClickListener(this);

        titleText.setOnClickListener(this);
        // A touch on the bill list closes the book panel only when it is fully open; returning
        // false lets the list still scroll and handle the touch.
        billList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (bookPanel.getTranslationY() == 0f) {
                        toggleBookPanel();
                    }
                }
                return false;
            }
        });
        billList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Created without data; the billResults change listener supplies it.
        billAdapter = new MainAdapter(null, new SwipeListener() {
            @Override
            public void onOpen(View view, int pos) {
                // Swipe positions include the pie-chart header, so the header count is subtracted;
                // with one header, adapter position 3 becomes data item 2.
                pos = pos - billAdapter.getHeaderLayoutCount();
                final BillSection section = billAdapter.getItem(pos);
                if (section != null) {
                    // The row is removed at once so it can animate out; the Realm delete runs 500
                    // ms later in a transaction, and the change listener it triggers then replaces
                    // the adapter data.
                    if (view.getId() == R.id.del) {
                        //删除
                        billAdapter.remove(pos);
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // deleteFromRealm needs an open write transaction; realm is read
                                // when the runnable runs.
                                realm.beginTransaction();
                                section.t.deleteFromRealm();
                                realm.commitTransaction();
                            }
                        }, 500);
                    } else {
                        //详情
                        startActivity(new Intent(getContext(), BillDetailsActivity.class)
                                .putExtra("id", section.t.realmGet$billId()));
                    }
                }
            }

            @Override
            public void onClose(View view, int pos) {
                pos = pos - billAdapter.getHeaderLayoutCount();
                BillSection section = billAdapter.getItem(pos);
                if (section != null) {
                    ((SwipeMenu) view).handlerSwipeMenu(SwipeState.RIGHTOPEN);
                }
            }
        });
        // Keeps the header visible alongside the empty view, so the pie chart still shows for a
        // month with no bills.
        billAdapter.setHeaderAndEmpty(true);
        billList.setAdapter(billAdapter);
        // Binding comes before setEmptyView, since the layout id is inflated against the bound
        // RecyclerView.
        billAdapter.bindToRecyclerView(billList);
        billAdapter.setEmptyView(R.layout.empty_view);
        // Decoration and touch listener are added once per view here, not in refreshAll, so they
        // do not pile up.
        setupBookGridTouch();
        refreshAll();
    }

    /**
     * 查询远程文件的MD5值，比较本地是否一致，来判断是否提示用户是否覆盖
     */
    private void checkRemoteData() {
        if (!UserInfo.MINE.isGuest()) {
            // Only the newest check counts; an earlier one still pending is dropped.
            if (serverRequest != null) {
                serverRequest.dispose();
            }
            serverRequest = ResultObserver.applyScheduler(DataService.API.getServerFileMD5())
                    .subscribeWith(new ResultObserver<RespInfo<String, Object>>() {
                        @Override
                        protected void onSuccess(RespInfo<String, Object> value) {
                            // A null response leaves the sync entry unchanged.
                            if (value == null) {
                                return;
                            }
                            // With no hash stored on the server, the local database is uploaded
                            // and no comparison is made.
                            if (value.data == null || value.data.result == null) {
                                AppStartup.uploadDatabase(getContext());
                                return;
                            }
                            // Hashes the local database file; any mismatch with the server hash
                            // shows the sync entry, a match hides it. A missing file only prints
                            // the exception and leaves visibility as it was.
                            File file = new File(getActivity().getFilesDir(), "default.realm");
                            FileInputStream inputStream = null;
                            try {
                                inputStream = new FileInputStream(file);
                                String localMD5 = CryptoUtil.hashStream(inputStream);
                                setSyncVisible(!TextUtils.equals(localMD5, value.data.result));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Order matters: setupBookList sets bookResults and currentBook, which the grid adapter and
     * loadBills read, and setCurrentMonth sets the range loadBills queries; setupHeader comes last
     * and draws the pie from the new billResults.
     */
    private void refreshAll() {
        setupBookList();
        setupBookGrid();
        setCurrentMonth(Calendar.getInstance());
        loadBills();
        setupHeader();
    }

    private void setupBookList() {
        // The old listener is removed before the results are replaced so it cannot fire for a
        // stale query.
        if (bookResults != null) {
            bookResults.removeAllChangeListeners();
        }
        bookResults = realm.where(KABook.class)
                .findAll();
        // If the current book was deleted, the first book takes over and its bills are loaded; the
        // grid is refreshed on every change.
        bookResults.addChangeListener(new RealmChangeListener<RealmResults<KABook>>() {
            @Override
            public void onChange(RealmResults<KABook> element) {
                if (!currentBook.isValid()) {
                    currentBook = bookResults.get(0);
                    titleText.setText(currentBook.realmGet$name());
                    loadBills();
                }
                bookAdapter.notifyDataSetChanged();
            }
        });
        // Requires at least one book, since get(0) on empty results throws.
        currentBook = bookResults.get(0);
        titleText.setText(currentBook.realmGet$name());
        // One row of y146 per started group of three books plus a fixed y126; for 4 books, 4 / 3 +
        // 1 = 2 rows, so 2 × y146 + y126.
        bookPanelHeight = getResources().getDimensionPixelSize(R.dimen.y146) * (bookResults.size() / 3 + 1)
                + getResources().getDimensionPixelSize(R.dimen.y126);
        // Starts hidden: moved up by its full height and GONE, which toggleBookPanel reads as
        // closed.
        bookPanel.setTranslationY(-bookPanelHeight);
        bookPanel.setVisibility(View.GONE);
    }

    private void setupHeader() {
        // refreshAll runs again after a database restart, so the old header is removed before a
        // new one is added.
        billAdapter.removeAllHeaderView();
        View header = LayoutInflater.from(getContext()).inflate(R.layout.header_piechart, billList, false);
        pieChart = header.findViewById(R.id.chart);
        totalText = header.findViewById(R.id.total);
        totalDescText = header.findViewById(R.id.total_desc);
        differenceText = header.findViewById(R.id.different);
        // Flips income and spending and redraws from the already loaded bills, with no new query.
        header.findViewById(R.id.switch_bill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incomeMode = !incomeMode;
                updatePieChart();
            }
        });

        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.setEntryLabelTextSize(12f);
        pieChart.getLegend().setEnabled(false);
        // Together with PercentFormatter, each slice is labelled with its share of the total.
        pieChart.setUsePercentValues(true);
        pieChart.getDescription().setEnabled(false);
        pieChart.setExtraOffsets(5f, 10f, 5f, 5f);
        pieChart.setDragDecelerationFrictionCoef(0.95f);

        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleRadius(36f);

        pieChart.setDrawSlicesUnderHole(false);
        pieChart.setHoleColor(Color.WHITE);
        pieChart.setTransparentCircleRadius(0f);
        pieChart.setDrawCenterText(false);
        pieChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);
        // Draws before the header is attached, using whatever billResults holds at that moment.
        updatePieChart();
        billAdapter.addHeaderView(header);
    }

    /**
     * 更新饼图
     */
    private void updatePieChart() {
        // Bill results can change before setupHeader has built the chart; then there is nothing to
        // draw.
        if (pieChart == null) {
            return;
        }
        ArrayList<PieEntry> entries = new ArrayList<>();
        HashMap<String, KABill> payBills = new HashMap<>();
        HashMap<String, KABill> incomeBills = new HashMap<>();
        // Unmanaged copies let the first bill of each category accumulate the others' money
        // without touching the database; two spending bills of 20 and 30 in one category become
        // one slice of 50.
        for (KABill bill : realm.copyFromRealm(billResults)) {
            // Both maps are filled on each call, though only the one matching incomeMode is drawn.
            HashMap<String, KABill> typeBills = bill.realmGet$incomeFlag() ? incomeBills : payBills;
            KABill sumBill = typeBills.get(bill.realmGet$category().realmGet$categoryId());
            if (sumBill == null) {
                typeBills.put(bill.realmGet$category().realmGet$categoryId(), bill);
            } else {
                sumBill.realmSet$money(sumBill.realmGet$money() + bill.realmGet$money());
            }
        }
        HashMap<String, KABill> shownBills = incomeMode ? incomeBills : payBills;
        // With no bills on the shown side, five equal sample slices and a fixed 3000 total are
        // drawn, and the month comparison is hidden.
        if (shownBills.size() == 0) {
            for (int i = 0; i < 5; i++) {
                entries.add(new PieEntry(1, "示例"));
            }
            differenceText.setVisibility(View.GONE);
            totalText.setText("3000元");
            totalDescText.setText(incomeMode ? "总收入" : "总支出");
        } else {
            // One slice per category; HashMap order decides slice order, so it is not stable
            // between calls.
            for (Map.Entry<String, KABill> entry : shownBills.entrySet()) {
                KABill bill = entry.getValue();
                entries.add(new PieEntry(bill.realmGet$money(), bill.realmGet$category().realmGet$title()));
            }
            updateTotals(entries);
        }


        PieDataSet dataSet = new PieDataSet(entries, "results");
        dataSet.setDrawIcons(false);

        dataSet.setSliceSpace(0f);

        dataSet.setColors(PIE_COLORS);
        dataSet.setAutomaticallyDisableSliceSpacing(true);
        dataSet.setHighlightEnabled(true);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(12f);
        data.setValueTextColor(Color.WHITE);

        pieChart.setData(data);
        // Clears a highlight left from the previous data before animating the new slices in over
        // 1400 ms.
        pieChart.highlightValues(null);
        pieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
        pieChart.invalidate();

    }

    /**
     * Sums the slice values for this month and compares them with the previous month's total for
     * the same book and side. The previous range runs from the first of last month to the first of
     * this month; January (month 0) steps back to December of the year before.
     */
    private void updateTotals(ArrayList<PieEntry> entries) {
        float currentTotal = 0.0f;
        for (PieEntry entry : entries) {
            currentTotal += entry.getValue();
        }
        // Cloned so currentMonth is not changed; set keeps the midnight time that setCurrentMonth
        // already set.
        Calendar startTime = (Calendar) currentMonth.clone();
        int year = currentMonth.get(Calendar.YEAR);
        int month = currentMonth.get(Calendar.MONTH);
        if (month - 1 < 0) {
            year--;
            month = 11;
        } else {
            month--;
        }
        startTime.set(year, month, 1);
        float lastMonthTotal = realm.where(KABill.class)
                .equalTo("book.bookId", currentBook.realmGet$bookId())
                .between("updateTime", startTime.getTime(), currentMonth.getTime())
                .equalTo("incomeFlag", incomeMode)
                .sum("money")
                .floatValue();
        // Shown only when both totals are non-zero, which also avoids dividing by zero.
        if (lastMonthTotal != 0f && currentTotal != 0f) {
            differenceText.setVisibility(View.VISIBLE);
            // Example: 150 now against 100 last month gives (1.5 − 1) × 100 = 50, shown as "+50%";
            // 80 gives −20, shown as "-20%". The int cast drops the fraction toward zero.
            int difference = (int) ((currentTotal / lastMonthTotal - 1) * 100);
            differenceText.setText(getString(
                    incomeMode ? R.string.month_compare_income : R.string.month_compare,
                    (difference > 0 ? "+" + difference : difference) + "%"));
        } else {
            differenceText.setVisibility(View.GONE);
        }
        // Two decimals, formatted in the device locale.
        totalText.setText(String.format(Locale.getDefault(), "%.2f元", currentTotal));
        totalDescText.setText(incomeMode ? "总收入" : "总支出");
    }

    /**
     * Queries the current book's bills from currentMonth to the first of the next month, newest
     * first; December (month 11) rolls over to January of the next year. The query is async, so
     * the list keeps its old rows until the listener receives the loaded results.
     */
    private void loadBills() {
        if (billResults != null) {
            billResults.removeAllChangeListeners();
        }
        Calendar endTime = (Calendar) currentMonth.clone();
        int year = currentMonth.get(Calendar.YEAR);
        int month = currentMonth.get(Calendar.MONTH);
        if (month + 1 >= 12) {
            year++;
            month = 0;
        } else {
            month++;
        }
        endTime.set(year, month, 1);
        billResults = realm.where(KABill.class)
                .equalTo("book.bookId", currentBook.realmGet$bookId())
                .between("updateTime", currentMonth.getTime(), endTime.getTime())
                .findAllSortedAsync("updateTime", Sort.DESCENDING);

        // Fires once the async query loads and again on every later change, refilling the list and
        // redrawing the pie.
        billResults.addChangeListener(new RealmChangeListener<RealmResults<KABill>>() {
            @Override
            public void onChange(RealmResults<KABill> element) {
                billAdapter.setNewData(BillSection.convert(element));
                updatePieChart();
            }
        });
    }

    /**
     * A new adapter over the live bookResults is built on every refreshAll, so the grid follows
     * the current Realm instance.
     */
    private void setupBookGrid() {
        bookList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        bookAdapter = new BookAdapter(bookResults);
        bookList.setAdapter(bookAdapter);
    }

    /**
     * Added once per view: refreshAll runs again after a sync download.
     */
    private void setupBookGridTouch() {
        bookList.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.x40),
                getResources().getDimensionPixelSize(R.dimen.y46), true));
        bookList.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Picking another book makes it current, refreshes the selection highlight and
                // reloads bills; any tap closes the panel.
                KABook book = bookAdapter.getItem(position);
                if (book != null) {
                    if (!book.equals(currentBook)) {
                        currentBook = book;
                        titleText.setText(currentBook.realmGet$name());
                        bookAdapter.notifyDataSetChanged();
                        loadBills();
                    }
                }
                toggleBookPanel();
            }
        });
    }

    /**
     * Mutates the passed calendar and keeps it as currentMonth, so callers may pass currentMonth
     * itself.
     */
    private void setCurrentMonth(Calendar ca) {
        currentMonth = ca;
        int year = currentMonth.get(Calendar.YEAR);
        int month = currentMonth.get(Calendar.MONTH);
        // Moves the date to midnight on the first of the month so it can serve as the start of the
        // month's query range. Calendar months start at 0, hence the +1 for display.
        currentMonth.set(year, month, 1, 0, 0, 0);
        currentMonth.set(Calendar.MILLISECOND, 0);
        yearText.setText(getString(R.string.year, year));
        monthText.setText(getString(R.string.month, month + 1));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.book_manager:
                startActivity(new Intent(getContext(), BookManagerActivity.class));
                // falls through to toggle the book panel
            case R.id.page_title:
                toggleBookPanel();
                break;
            case R.id.data_sync:
                startActivity(new Intent(getContext(), SyncActivity.class));
                break;
            case R.id.sel_date:
                showDatePicker();
                break;
        }
    }

    /**
     * The picker shows only year and month, so selecting any date lands on the first of that month
     * after setCurrentMonth; loadBills' listener then updates the list, pie and totals.
     */
    private void showDatePicker() {
        int themeColor = getResources().getColor(R.color.item_text_major);

        new TimePickerView.Builder(getContext(), new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                currentMonth.setTime(date);
                setCurrentMonth(currentMonth);
                loadBills();
            }
        }).setType(new boolean[]{true, true, false, false, false, false})
                .setContentSize(18).setTitleSize(20)
                .setTitleText("选择时间")
                .setOutSideCancelable(false)
                .isCyclic(true)
                .setTitleColor(themeColor)
                .setSubmitColor(themeColor)
                .setCancelColor(themeColor)
                .setDate(currentMonth)
                .setLabel("年", "月", "日", "时", "分", "秒")
                .isCenterLabel(false)
                .isDialog(false)
                .build().show();
    }


    private void toggleBookPanel() {
        // Any non-zero translation counts as closed, including mid-animation, so a toggle during
        // the closing slide opens the panel again.
        if (bookPanel.getTranslationY() != 0f) {
            bookPanel.setVisibility(View.VISIBLE);
            bookPanel.animate().translationY(0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(250)
                    .start();
        } else {
            // The panel slides up by its full height over 250 ms and becomes GONE only when the
            // animation ends.
            bookPanel.animate().translationY(-bookPanelHeight)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(250)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            bookPanel.setVisibility(View.GONE);
                        }
                    })
                    .start();
        }
    }

    /**
     * Safe before the view exists: the flag is stored and onViewCreated applies it.
     */
    private void setSyncVisible(boolean syncVisible) {
        this.syncVisible = syncVisible;
        if (syncView != null) {
            syncView.setVisibility(syncVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the instance taken in onCreate (none after a CloseRealm), drops a delete still
        // waiting to run on it, and stops the pending hash request and the bus subscription.
        uiHandler.removeCallbacksAndMessages(null);
        if (realm != null) {
            realm.close();
        }
        if (serverRequest != null) {
            serverRequest.dispose();
        }
        // Subscribed unconditionally in onCreate, so it is disposed without a null check.
        busSubscription.dispose();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (billResults != null) {
            billResults.removeAllChangeListeners();
        }
        if (bookResults != null) {
            bookResults.removeAllChangeListeners();
        }
    }

    /**
     * Book grid adapter; an inner class so it can read currentBook to mark the selected book.
     */
    public class BookAdapter extends BaseQuickAdapter<KABook, BaseViewHolder> {

        public BookAdapter(List<KABook> data) {
            super(R.layout.item_option_book, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, KABook item) {
            bindBook(helper, item);
        }

        /**
         * The item layout's root is a TextView; it is selected only for the current book, so
         * switching books needs notifyDataSetChanged to move the highlight.
         */
        protected void bindBook(BaseViewHolder helper, KABook item) {
            TextView textView = (TextView) helper.itemView;
            textView.setText(item.realmGet$name());
            textView.setSelected(currentBook.equals(item));
        }
    }
}
