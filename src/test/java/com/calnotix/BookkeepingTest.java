/*
 * Drives the bookkeeping screens with taps, typed text and synthetic touches, then checks the
 * visible texts, the pie chart's entries and the bills held in Realm. The screen helpers (addBill,
 * touchRow, swipe, deleteByLongPress, keys, pickMonth) act only through Device. book, bill, save
 * and stored write or read Realm directly, so a test can lay down bills with exact dates and books
 * before or while a screen is open. Every direct write ends in device.settle, so the open screens
 * have reacted before the next assertion. Visible texts are compared in the order Device reports
 * them, with the swipe rows' delete labels taken out.
 */
package com.calnotix;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calnotix.accounting.R;
import com.calnotix.accounting.bean.CloseRealm;
import com.calnotix.accounting.bean.KABill;
import com.calnotix.accounting.bean.KABook;
import com.calnotix.accounting.bean.KACategory;
import com.calnotix.accounting.bean.RestartRealm;
import com.calnotix.accounting.main.MainActivity;
import com.calnotix.accounting.ui.AccountingActivity;
import com.calnotix.accounting.ui.BillDetailsActivity;
import com.calnotix.accounting.ui.BookManagerActivity;
import com.calnotix.accounting.ui.CategoryManagerActivity;
import com.calnotix.accounting.util.SectionNameUtils;
import com.calnotix.accounting.widgets.SwipeMenu;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.core.EventBus;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import io.realm.Realm;
import io.realm.RealmObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bookkeeping through the screens: bills added, edited and deleted, the month's list and pie chart,
 * books and categories, all kept by the Realm stand-in. A tall screen shows the whole list.
 */
@Config(qualifiers = "w400dp-h1600dp")
public class BookkeepingTest extends AppTestBase {

    /**
     * Moves the main looper's clock on by ms so that delayed posts such as animations run, then
     * lets Device finish whatever they started.
     */
    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        device.settle();
    }

    /** Moves a finger dx px to the left over a list row (BRVAH's item listener reads touches). */
    private void drag(View row, int dx) {
        View list = (View) row.getParent();
        // The finger starts three quarters of the way across the row, at its vertical middle,
        // which leaves room to the left for the move.
        float x = row.getLeft() + row.getWidth() * 3 / 4f, y = row.getTop() + row.getHeight() / 2f;
        // One timestamp serves as both the down time and the event time of every event in the
        // gesture.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // There are four equal MOVE steps. With dx 240 the finger passes x-60, x-120, x-180 and
        // x-240 and lifts at x-240. With dx 0 every event stays at x, which touchRow uses as a
        // tap.
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x - dx * i / 4f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - dx, y, 0));
        idle(300);
    }

    private void touchRow(String text) {
        View row = device.find(text);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        drag(row, 0);
    }

    private SwipeMenu swipe(String text) {
        // The view with R.id.content sits directly inside a SwipeMenu, so the menu row itself is
        // what gets dragged 240 px left.
        SwipeMenu row = (SwipeMenu) ancestor(text, R.id.content).getParent();
        drag(row, 240);
        // computeScroll is run once by hand so that the scroll started by the release is applied
        // before callers read getScrollX.
        row.computeScroll();
        return row;
    }

    private View ancestor(String text, int id) {
        View view = device.find(text);
        while (view.getId() != id) view = (View) view.getParent();
        return view;
    }

    /** Opens the row's menu with a long press, then taps its delete. */
    private void deleteByLongPress(String text) {
        View content = ancestor(text, R.id.content);
        // performLongClick returns true only when a long-click listener took the press, so this
        // also checks that the row accepts one.
        assertTrue(content.performLongClick());
        idle(300);
        SwipeMenu row = (SwipeMenu) content.getParent();
        row.computeScroll();
        // Fully open means scrolled by exactly the width of the delete button.
        assertEquals(row.findViewById(R.id.del).getWidth(), row.getScrollX());
        device.tap(row.findViewById(R.id.del));
    }

    private void keys(String keys) {
        // Each character is tapped as a key label, so "12.5" presses 1, 2, the dot and 5 in turn.
        for (char key : keys.toCharArray()) device.tap(String.valueOf(key));
    }

    private void switchToIncome() {
        // The page title opens the switch between the expense and income pages. Each tap is
        // followed by 300 ms so that the switch finishes.
        device.tap(R.id.page_title);
        idle(300);
        device.tap("收入");
        idle(300);
    }

    private void addBill(boolean income, String category, String amount, String remark) {
        device.tap(R.id.account);
        if (income) switchToIncome();
        touchRow(category);
        keys(amount);
        // The amount is keyed and the remark typed before 完成 saves the bill.
        device.type(R.id.remark, remark);
        device.tap("完成");
    }

    private void pickMonth(int year, int month) {
        device.tap(R.id.sel_date);
        // The date dialog is taken from the first window root Device reports, and its pickers are
        // found by tag. button1 is the dialog's positive button.
        View picker = device.roots().get(0);
        ((NumberPicker) picker.findViewWithTag("year")).setValue(year);
        ((NumberPicker) picker.findViewWithTag("month")).setValue(month);
        device.tap(android.R.id.button1);
    }

    private void save(RealmObject object) {
        Realm realm = Realm.getDefaultInstance();
        // Each save opens, commits and closes its own Realm, so the write is complete before
        // settle lets the screens react.
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(object);
        realm.commitTransaction();
        realm.close();
        device.settle();
    }

    private void book(String name) {
        KABook book = new KABook();
        // The name doubles as the book id, which is why bill("旅行", ...) finds this book by its
        // name.
        book.bookId = book.name = name;
        book.createTime = book.updateTime = new Date();
        save(book);
    }

    private void bill(String bookId, String categoryId, float money, Calendar at) {
        Realm realm = Realm.getDefaultInstance();
        KABill bill = new KABill();
        bill.billId = UUID.randomUUID().toString();
        // Book and category are looked up by id. The category must exist, because its incomeFlag
        // is read on the next line.
        bill.book = realm.where(KABook.class).equalTo("bookId", bookId).findFirst();
        bill.category = realm.where(KACategory.class).equalTo("categoryId", categoryId).findFirst();
        // The bill takes its income flag from its category, so cg_salary bills show as income (+)
        // and cg_food ones as expense (-).
        bill.incomeFlag = bill.category.incomeFlag;
        bill.money = money;
        bill.createTime = bill.updateTime = at.getTime();
        save(bill);
        // This Realm stays open until after save, so the book and category it returned stay valid
        // while the bill is copied.
        realm.close();
    }

    private static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        // clear drops the current seconds and milliseconds, so at(2025, 12, 1, 0, 1) is exactly
        // one minute after midnight.
        at.clear();
        // Calendar months are 0-based, so 11 becomes November.
        at.set(year, month - 1, day, hour, minute);
        return at;
    }

    private static List<KABill> stored() {
        Realm realm = Realm.getDefaultInstance();
        // copyFromRealm detaches the bills, so their fields stay readable after the Realm is
        // closed.
        List<KABill> bills = realm.copyFromRealm(realm.where(KABill.class).findAll());
        realm.close();
        return bills;
    }

    private List<String> texts() {
        List<String> texts = device.texts();
        // Each swipe row holds a delete button with this label. Removing every copy keeps the
        // ordered sublist checks to the rows' own texts.
        texts.removeIf("删除"::equals);
        return texts;
    }

    private PieDataSet slices() {
        // Reads the one data set of the pie chart on the current screen.
        return ((PieChart) device.top().findViewById(R.id.chart)).getData().getDataSet();
    }

    private int color(int id) {
        // The colour is resolved through the screen's resources, so it can be compared with
        // getCurrentTextColor.
        return device.top().getResources().getColor(id);
    }

    @Test
    public void addedBillShowsUnderTodayAndOutlivesTheApp() {
        launch();
        addBill(false, "餐饮", "12.5", "午饭");
        assertTrue(device.top() instanceof MainActivity);
        // Builds the day header the list should show for today: the day of the month followed by
        // 今天, in the default locale.
        String today = new SimpleDateFormat("dd日 ", Locale.getDefault()).format(new Date()) + "今天";
        assertTrue(texts().containsAll(Arrays.asList("12.50元", "总支出", today, "支出：12.50", "收入：0.00", "餐饮", "午饭", "-12.50")));

        // Two backs close the app. A new Device and launch then show the bill again, which proves
        // that it was stored and not only shown.
        device.back();
        device.back();
        assertTrue(device.isEmpty());
        device = new Device();
        launch();
        assertTrue(texts().containsAll(Arrays.asList("午饭", "-12.50")));
    }

    @Test
    public void noAmountOrNoCategoryIsRefused() {
        launch();
        device.tap(R.id.account);
        touchRow("交通");
        // With no user signed in, picking a category shows no chat button.
        assertNull(device.find("聊天"));
        switchToIncome();
        // An amount on the income page with no income category picked: 完成 must leave the screen
        // open.
        keys("8");
        device.tap("完成");
        assertTrue(device.top() instanceof AccountingActivity);
        touchRow("工资");
        // One delete takes 8 back to 0, so the second 完成 is refused for a zero amount even with 工资
        // picked.
        device.tap("删除");
        device.tap("完成");
        assertTrue(device.top() instanceof AccountingActivity);

        // Back to 支出: neither earlier pick stays marked beside a new one.
        device.tap(R.id.page_title);
        idle(300);
        device.tap("支出");
        idle(300);
        touchRow("餐饮");
        RecyclerView grid = device.top().findViewById(R.id.rv);
        // Counts the selected icons among the grid's visible children. Exactly one means that
        // switching pages cleared both earlier picks.
        int marked = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.icon).isSelected()) marked++;
        }
        assertEquals(1, marked);
        device.back();
        // None of the refused attempts saved anything.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void monthListGroupsByDayNewestFirstAndFollowsThePickedMonth() {
        launch();
        // An empty month shows this hint.
        assertNotNull(device.find("本月还没有账单，点下方“记一笔”开始记账"));
        book("旅行");
        // Three bills go to the default book in November 2025 and one to 旅行, which must not show
        // in this list.
        bill("default_book", "cg_food", 12.5f, at(2025, 11, 3, 10, 0));
        bill("default_book", "cg_salary", 100, at(2025, 11, 3, 19, 0));
        bill("default_book", "cg_traffic", 3, at(2025, 11, 20, 8, 0));
        bill("旅行", "cg_food", 7, at(2025, 11, 5, 8, 0));
        pickMonth(2025, 11);
        List<String> texts = texts();
        assertTrue(texts.containsAll(Arrays.asList("2025年", "11月")));
        // Days run newest first (the 20th before the 3rd). Within the 3rd, the 19:00 salary comes
        // before the 10:00 food, so rows inside a day are newest first too.
        assertEquals(Arrays.asList("20日 星期四", "支出：3.00", "收入：0.00", "交通", "-3.00",
                "03日 星期一", "支出：12.50", "收入：100.00", "工资", "+100.00", "餐饮", "-12.50"),
                texts.subList(texts.indexOf("20日 星期四"), texts.indexOf("-12.50") + 1));
        // Income amounts use R.color.income and expenses use colorPrimary.
        assertEquals(color(R.color.income), ((TextView) device.find("+100.00")).getCurrentTextColor());
        assertEquals(color(R.color.colorPrimary), ((TextView) device.find("-12.50")).getCurrentTextColor());
    }

    @Test
    public void monthRunsFromMidnightOnTheFirstAndComparesWithTheMonthBefore() {
        launch();
        // Boundary bills lie one minute either side of December: 20 at 23:59 on 30 November and 40
        // at 00:01 on 1 January.
        bill("default_book", "cg_salary", 20, at(2025, 11, 30, 23, 59));
        bill("default_book", "cg_salary", 50, at(2025, 12, 1, 0, 1));
        bill("default_book", "cg_salary", 30, at(2025, 12, 31, 23, 59));
        bill("default_book", "cg_salary", 40, at(2026, 1, 1, 0, 1));
        // Switches the summary to income before the month is picked.
        device.tap("收支切换");
        pickMonth(2025, 12);
        List<String> texts = texts();
        // December sums to 50 + 30 = 80. Against November's 20 that is (80 - 20) / 20 = +300%.
        assertTrue(texts.containsAll(Arrays.asList("+50.00", "+30.00", "80.00元", "总收入", "比上月收入 +300%")));
        assertFalse(texts.contains("+20.00") || texts.contains("+40.00"));
        pickMonth(2026, 1);
        texts = texts();
        // January's 40 against December's 80 gives (40 - 80) / 80 = -50%.
        assertTrue(texts.containsAll(Arrays.asList("+40.00", "比上月收入 -50%")));
        assertFalse(texts.contains("+50.00"));
    }

    @Test
    public void pieChartSumsCategoriesAndComparesWithLastMonthOfTheSameBook() {
        launch();
        book("旅行");
        Calendar month = Calendar.getInstance();
        // Bills are dated on the first of the current month at noon. Moving the same Calendar back
        // a month then dates last month's bills.
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 12);
        bill("default_book", "cg_food", 10, month);
        bill("default_book", "cg_food", 25, month);
        bill("default_book", "cg_traffic", 5, month);
        // bill reads the time as soon as it is called, so moving the Calendar afterwards does not
        // move the bills already saved.
        month.add(Calendar.MONTH, -1);
        bill("default_book", "cg_food", 20, month);
        bill("旅行", "cg_food", 1000, month);
        Map<String, Float> sums = new HashMap<>();
        for (int i = 0; i < slices().getEntryCount(); i++) {
            sums.put(slices().getEntryForIndex(i).getLabel(), slices().getEntryForIndex(i).getValue());
        }
        Map<String, Float> expected = new HashMap<>();
        expected.put("餐饮", 35f);
        expected.put("交通", 5f);
        // Slices sum by category: food 10 + 25 = 35 and traffic 5. Last month's bills are left
        // out.
        assertEquals(expected, sums);
        // A total of 40 against the default book's 20 last month gives +100%. The 1000 in 旅行 is
        // not counted.
        assertTrue(texts().containsAll(Arrays.asList("40.00元", "总支出", "比上月支出 +100%")));

        device.tap("收支切换");
        // With no income bills, the chart still has five entries, the fifth labelled 示例, and shows
        // 3000元 as the total, while the comparison view stays hidden.
        assertEquals(5, slices().getEntryCount());
        assertEquals("示例", slices().getEntryForIndex(4).getLabel());
        assertTrue(texts().containsAll(Arrays.asList("3000元", "总收入")));
        assertEquals(View.GONE, device.top().findViewById(R.id.different).getVisibility());
    }

    @Test
    public void pickingABookShowsItsBillsAndTheManagerOpensFromThePanel() {
        launch();
        book("旅行");
        bill("旅行", "cg_fun", 66, Calendar.getInstance());
        bill("default_book", "cg_food", 11, Calendar.getInstance());
        // Realm is closed and restarted through the bus before the book is picked, so the panel
        // works from a reopened Realm.
        EventBus.post(new CloseRealm());
        EventBus.post(new RestartRealm());
        device.settle();
        // 默认账本 opens the book panel, and touching the 旅行 row picks that book.
        device.tap("默认账本");
        idle(300);
        touchRow("旅行");
        idle(300);
        assertEquals(View.GONE, device.top().findViewById(R.id.book).getVisibility());
        // After the pick, the panel is hidden and its list holds exactly one item decoration.
        assertEquals(1, ((RecyclerView) device.top().findViewById(R.id.book_rv)).getItemDecorationCount());
        assertEquals("旅行", ((TextView) device.top().findViewById(R.id.page_title)).getText().toString());
        assertTrue(texts().contains("-66.00"));
        assertFalse(texts().contains("-11.00"));

        // The title now reads the picked book. Tapping it opens the panel again, where 管理账本 leads
        // to the manager.
        device.tap("旅行");
        idle(300);
        device.tap("管理账本");
        assertTrue(device.top() instanceof BookManagerActivity);
    }

    @Test
    public void billDetailsEditSaveAndDelete() {
        launch();
        addBill(false, "餐饮", "12.5", "午饭");
        device.tap("午饭");
        assertTrue(device.top() instanceof BillDetailsActivity);
        assertTrue(texts().containsAll(Arrays.asList("餐饮", "-12.50", "午饭")));
        // The date text starts with the month and day, followed by two spaces.
        String day = new SimpleDateFormat("MM月dd日  ", Locale.getDefault()).format(new Date());
        assertTrue(((TextView) device.top().findViewById(R.id.date)).getText().toString().startsWith(day));

        device.tap("编辑");
        // Editing starts from the stored amount, shown with two decimals.
        assertNotNull(device.find("¥：12.50"));
        touchRow("交通");
        // Two deletes drop the last two characters of 12.50, so the amount saved is 12.
        device.tap("删除");
        device.tap("删除");
        device.tap("完成");
        assertTrue(texts().containsAll(Arrays.asList("交通", "-12.00")));
        device.type(R.id.remark, "打车");
        device.tap("保存");
        assertTrue(texts().containsAll(Arrays.asList("交通", "打车", "-12.00")));
        // The edit updated the one bill in place: its category and remark changed.
        KABill bill = stored().get(0);
        assertEquals("cg_traffic", bill.category.categoryId);
        assertEquals("打车", bill.remark);

        device.tap("打车");
        // Delete on the details screen removes the bill from Realm and from the list.
        device.tap(R.id.del);
        assertTrue(stored().isEmpty());
        assertFalse(texts().contains("打车"));
    }

    @Test
    public void editingInACommaLocaleKeepsTheAmount() {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma. The old locale is restored in finally so
        // that later tests keep their formats.
        Locale.setDefault(Locale.GERMANY);
        try {
            launch();
            bill("default_book", "cg_food", 12.5f, Calendar.getInstance());
            device.tap("-12,50");
            device.tap("编辑");
            device.tap("删除");
            device.tap("删除");
            device.tap("完成");
            // The edit must read 12,50 back as 12.50, so the two deletes leave 12, shown as
            // -12,00.
            assertNotNull(device.find("-12,00"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void longPressOpensTheRowMenuAndDeleteRemovesTheBill() {
        launch();
        addBill(false, "餐饮", "9", "零食");
        deleteByLongPress("零食");
        assertFalse(texts().contains("零食"));
        // The store is checked only after 500 ms of looper time.
        idle(500);
        assertTrue(stored().isEmpty());
    }

    @Test
    public void leavingRightAfterADeleteOrWhileTheBookIsClosedEndsCleanly() {
        launch();
        addBill(false, "餐饮", "9", "零食");
        deleteByLongPress("零食");
        // The app is left right after the delete, then idled for 500 ms with no screen open.
        device.back();
        device.back();
        assertTrue(device.isEmpty());
        idle(500);

        launch();
        // On the second start, Realm is closed through the bus before the app is left.
        EventBus.post(new CloseRealm());
        device.settle();
        device.back();
        device.back();
        assertTrue(device.isEmpty());
    }

    @Test
    public void booksAreAddedRefusedAndDeletedAfterConfirming() {
        launch();
        device.tap("我的");
        device.tap("账本管理");
        assertTrue(device.top() instanceof BookManagerActivity);
        // The default book takes no long press, so it has no menu.
        assertFalse(ancestor("默认账本", R.id.content).performLongClick());
        device.tap("新建账本");
        device.tap("确定");
        // An empty name is refused. Further on, a duplicate name is refused as well.
        assertEquals("请输入账本名称", lastToast());
        device.type(R.id.et, "旅行");
        device.tap("确定");
        assertTrue(texts().contains("旅行"));
        device.tap("新建账本");
        device.type(R.id.et, "旅行");
        device.tap("确定");
        assertEquals("账本已存在", lastToast());
        device.back();

        Realm realm = Realm.getDefaultInstance();
        // The book is looked up by name, because the screen made it with an id the test cannot
        // know.
        bill(realm.where(KABook.class).equalTo("name", "旅行").findFirst().bookId, "cg_food", 5, Calendar.getInstance());
        realm.close();
        // Swiping the default book leaves it closed, while swiping 旅行 opens its delete button
        // fully.
        assertEquals(0, swipe("默认账本").getScrollX());
        SwipeMenu row = swipe("旅行");
        assertEquals(row.findViewById(R.id.del).getWidth(), row.getScrollX());
        device.tap(row.findViewById(R.id.del));
        device.tap("确定");
        assertFalse(texts().contains("旅行"));
        // Deleting 旅行 after confirming keeps its bill, which now belongs to default_book.
        assertEquals("default_book", stored().get(0).book.bookId);
    }

    @Test
    public void categoriesAddedOrDeletedShowInTheBillGrid() {
        launch();
        device.tap(R.id.account);
        device.tap("类别管理");
        assertTrue(device.top() instanceof CategoryManagerActivity);
        device.tap("添加类别");
        device.tap("确定");
        assertEquals("请输入类别名称", lastToast());
        device.type(R.id.et, "餐饮");
        device.tap("确定");
        // The name is refused because an expense category already has it.
        assertEquals("类别已存在", lastToast());
        device.type(R.id.et, "宠物");
        device.tap("确定");
        assertTrue(texts().contains("宠物"));
        device.tap("收入");
        View incomePage = device.find("工资");
        while (!(incomePage.getParent() instanceof ViewPager)) incomePage = (View) incomePage.getParent();
        // 收入 turns the manager's pager to its second page. The add button is taken from that page,
        // so the new category becomes an income one.
        assertEquals(1, ((ViewPager) incomePage.getParent()).getCurrentItem());
        device.tap(incomePage.findViewById(R.id.add));
        device.type(R.id.et, "红包");
        device.tap("确定");
        device.back();
        assertTrue(texts().contains("宠物"));
        switchToIncome();
        assertTrue(texts().contains("红包"));
        // 工资 appears once, so adding an income category did not duplicate the list.
        assertEquals(1, Collections.frequency(texts(), "工资"));
        device.back();
        addBill(false, "宠物", "3", "猫粮");

        device.tap("我的");
        device.tap("类别管理");
        // The built-in 餐饮 refuses a long press. The user's 宠物 accepts one, and confirming deletes
        // it together with its bill.
        assertFalse(ancestor("餐饮", R.id.content).performLongClick());
        assertTrue(ancestor("宠物", R.id.content).performLongClick());
        device.tap("确定");
        assertFalse(texts().contains("宠物"));
        assertTrue(stored().isEmpty());
        device.back();
        device.tap(R.id.account);
        assertFalse(texts().contains("宠物"));
    }

    @Test
    public void keypadTakesOneDotAndFallsBackToZero() {
        launch();
        device.tap(R.id.account);
        touchRow("餐饮");
        TextView result = device.top().findViewById(R.id.result);
        // Pairs of key and expected display. A second dot is ignored, deleting past the dot falls
        // back to 0, deleting at 0 stays at 0, and a digit keyed at 0 replaces it.
        String[] steps = {"0", "0", ".", "0.", ".", "0.", "5", "0.5", "删除", "0.", "删除", "0", "删除", "0", "7", "7"};
        for (int i = 0; i < steps.length; i += 2) {
            device.tap(steps[i]);
            assertEquals("¥：" + steps[i + 1], result.getText().toString());
        }
    }

    @Test
    public void chatButtonOpensItsLinkForSignedInUsers() {
        // Setting user_no before launch is what lets this test reach the chat button.
        UserInfo.MINE.user_no = "1001";
        launch();
        device.tap(R.id.account);
        touchRow("餐饮");
        device.tap("聊天");
        // The last intent that Device recorded as leaving the app.
        Intent intent = device.external.get(device.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.chat-portal.example", intent.getDataString());
    }

    @Test
    public void citySectionsAreUpperFirstLetters() {
        // The first letter is upper-cased, while "0" maps to 定位.
        assertEquals("B", SectionNameUtils.getSectionLetter("beijing"));
        assertEquals("定位", SectionNameUtils.getSectionLetter("0"));
    }
}
