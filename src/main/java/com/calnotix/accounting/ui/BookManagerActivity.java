/*
 * Lists every stored book in a swipeable list and lets the user add books or delete any book
 * except the one named "默认账本". The adapter is given a live Realm query result, and each write made
 * from a dialog is followed by notifyDataSetChanged to redraw the rows. Deleting a book moves its
 * bills to defaultBook, which is found by name in onCreate, in the same transaction as the delete.
 * The add dialog is built once and reused, and its text is cleared on every dismiss. The realm
 * instance is opened in onCreate and closed in onDestroy.
 */
package com.calnotix.accounting.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calnotix.accounting.R;
import com.calnotix.accounting.base.BaseActivity;
import com.calnotix.accounting.bean.KABill;
import com.calnotix.accounting.bean.KABook;
import com.calnotix.accounting.util.ConfirmDialogUtil;
import com.calnotix.accounting.widgets.SwipeMenu;
import com.calnotix.callkit.util.ToastUtils;

import io.realm.Realm;

import java.util.Calendar;
import java.util.UUID;

public class BookManagerActivity extends BaseActivity {
    private BaseQuickAdapter<KABook, BaseViewHolder> adapter;
    private RecyclerView recyclerView;
    private Realm realm;
    /**
     * Set to the first book named "默认账本" once the adapter exists; stays null if no book has that
     * name.
     */
    private KABook defaultBook;
    /**
     * Holds the current delete dialog so that an earlier one is dismissed before a new one opens.
     */
    private Dialog deleteDialog;
    private void showDeleteDialog(final KABook book) {
        if (deleteDialog != null) deleteDialog.dismiss();
        // The click callback runs only when the user confirms; the message tells them the bills go
        // to the default book.
        deleteDialog = ConfirmDialogUtil.show(this, "确认删除？", "删除账本后，该账本下的账目将都被归为默认账本。", new
                View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving the bills and deleting the book share one transaction and are committed
                // together.
                realm.beginTransaction();
                // Bills of the deleted book move to the default book
                for (KABill bill : realm.where(KABill.class).equalTo("book.bookId", book.realmGet$bookId())
                        .findAll()) {
                    bill.realmSet$book(defaultBook);
                }
                // Deleted after the loop, because the query above reads this book's id; the book
                // is the managed object from the adapter's list, so it can be deleted directly.
                book.deleteFromRealm();
                realm.commitTransaction();
                // Redraws the list; the live query result no longer holds the deleted book.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private Dialog addDialog;
    private void showAddDialog() {
        // The dialog and its listeners are built on the first call only; later calls just show it
        // again.
        if(addDialog == null) {
            addDialog = new Dialog(this, R.style.Theme_Dialog);
            addDialog.setContentView(R.layout.dialog_add_book);
            final EditText nameEdit = addDialog.findViewById(R.id.et);
            addDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clears the name on every dismissal, so the dialog reopens empty after both
                    // confirm and cancel.
                    nameEdit.setText("");
                }
            });
            addDialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is trimmed, so blank input is rejected by the check below.
                    String name = nameEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        ToastUtils.showToast(BookManagerActivity.this, "请输入账本名称", Toast.LENGTH_SHORT);
                        return;
                    }
                    // Duplicate check is an exact string match against the names in the list;
                    // input " 旅行 " trims to "旅行" and is blocked if that name exists.
                    for (KABook book : adapter.getData()) {
                        if (book.realmGet$name().equals(name)) {
                            ToastUtils.showToast(BookManagerActivity.this, "账本已存在", Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                    KABook book = new KABook();
                    // New books get a random UUID key, and updateTime starts equal to createTime.
                    book.realmSet$bookId(UUID.randomUUID().toString());
                    book.realmSet$name(name);
                    book.realmSet$createTime(Calendar.getInstance().getTime());
                    book.realmSet$updateTime(book.realmGet$createTime());
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(book);
                    realm.commitTransaction();
                    adapter.notifyDataSetChanged();
                    // Dismissing here also clears the name through the dismiss listener.
                    addDialog.dismiss();
                }
            });
            addDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addDialog.dismiss();
                }
            });
        }
        addDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_manager);
        setupTitleBar();
        findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
        ((TextView) findView(R.id.page_title)).setText("账本管理");
        recyclerView = findView(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        realm = Realm.getDefaultInstance();
        // Raw BaseQuickAdapter fed the live result of all books; convert casts each item to KABook
        // and hands it to bindItem.
        adapter = new BaseQuickAdapter(R.layout.item_book, realm.where
                (KABook.class).findAll()) {
            // Swipe, the arrow and long-press delete all depend on one test: whether the row's
            // name is the default book's name.
            protected void bindItem(BaseViewHolder helper, final KABook item) {
                // The default book can be neither swiped nor deleted
                final boolean canSwipe = !item.realmGet$name().equals("默认账本");
                ((SwipeMenu) helper.itemView).setCanLeftSwipe(canSwipe);
                helper.setText(R.id.name, item.realmGet$name())
                        .setOnClickListener(R.id.del, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDeleteDialog(item);
                            }
                        })
                        .setVisible(R.id.next, canSwipe);
                helper.getView(R.id.content).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning false on the default book's row leaves the long press
                        // unconsumed and opens no dialog.
                        if (canSwipe) {
                            showDeleteDialog(item);
                            return true;
                        }
                        return false;
                    }
                });
            }

            @Override
            protected void convert(BaseViewHolder helper, Object item) {
                bindItem(helper, (KABook) item);
            }
        };
        // Linear scan of the loaded books; the first name match wins.
        for (KABook book : adapter.getData()) {
            if (book.realmGet$name().equals("默认账本")) {
                defaultBook = book;
                break;
            }
        }
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }
}
