/*
 * Lists the expense or income categories stored in Realm and lets the user add new ones or delete
 * existing ones together with their bills. The kind shown is fixed by the argument newInstance
 * stores. onCreate opens a Realm instance that the query, both dialogs and the adapter's callbacks
 * share until onDestroy closes it. The adapter holds live query results, so each write runs in a
 * transaction on that realm and is followed by notifyDataSetChanged. Delete buttons and long
 * clicks on rows lead to confirmDelete, and the add button leads to a reusable add dialog.
 */
package com.calnotix.accounting.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calnotix.accounting.R;
import com.calnotix.accounting.base.BaseFragment;
import com.calnotix.accounting.bean.KABill;
import com.calnotix.accounting.bean.KACategory;
import com.calnotix.accounting.util.ConfirmDialogUtil;
import com.calnotix.accounting.widgets.SwipeMenu;
import com.calnotix.callkit.util.ToastUtils;

import io.realm.Realm;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class CategoryFragment extends BaseFragment
{
    /**
     * True when the page shows income categories and false for expense ones. It is read from the
     * "flag" argument and drives the query, new categories and the add button colour.
     */
    private boolean income;

    /**
     * Opened in onCreate and closed in onDestroy. The adapter's data is bound to it, so it must
     * stay open while the list is shown.
     */
    private Realm realm;
    private CategoryAdapter adapter;

    private RecyclerView recyclerView;
    private TextView addButton;
    /**
     * Kept so that a new delete request can dismiss a dialog that is still open before it shows
     * another.
     */
    private Dialog deleteDialog;
    /**
     * Built on the first add request and reused after that.
     */
    private Dialog addDialog;
    /**
     * Assigned in onViewCreated before the adapter is created, so it is set by the time any row
     * binds its icon.
     */
    private Resources resources;

    /**
     * Stores the kind under the "flag" key that onCreate reads. onCreate calls getArguments
     * without a null check, so it needs the arguments set here.
     */
    public static CategoryFragment newInstance(boolean income)
    {
        Bundle args = new Bundle();
        args.putBoolean("flag", income);
        CategoryFragment fragment = new CategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fr_cg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        income = getArguments().getBoolean("flag");
        // Each fragment gets its own instance, and this open is matched by the close in onDestroy.
        realm = Realm.getDefaultInstance();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        resources = getResources();

        recyclerView = findView(R.id.rv);
        addButton = findView(R.id.add);

        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAddDialog();
            }
        });
        // Income pages use the income colour and expense pages use the primary colour.
        addButton.setBackgroundColor(getResources().getColor(income ? R.color.income : R.color.colorPrimary));

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false));
        // Only categories whose incomeFlag matches this page are listed. The add dialog checks
        // this same list for duplicate titles.
        adapter = new CategoryAdapter(realm.where(KACategory.class).equalTo("incomeFlag",income).findAll());
        recyclerView.setAdapter(adapter);
    }

    private void confirmDelete(final KACategory item)
    {
        if (deleteDialog != null)
        {
            deleteDialog.dismiss();
        }
        // The deletion runs only inside the confirm listener.
        deleteDialog = ConfirmDialogUtil.show(getActivity(), "确认删除？","此类别下已有账目记录，删除后，该类别下的账目将都被删除。", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Bills are matched through their category link by categoryId and deleted before
                // the category itself. Both deletions are in one transaction, so they are
                // committed together.
                realm.beginTransaction();
                realm.where(KABill.class).equalTo("category.categoryId",item.realmGet$categoryId()).findAll().deleteAllFromRealm();
                item.deleteFromRealm();
                realm.commitTransaction();

                // Redraws the list from the adapter's query results, which no longer hold the
                // deleted category.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void showAddDialog()
    {
        // Built only once; later calls just show the same dialog again.
        if (addDialog == null)
        {
            addDialog = new Dialog(getActivity(), R.style.Theme_Dialog);
            addDialog.setContentView(R.layout.dialog_add_book);
            final EditText editText = addDialog.findViewById(R.id.et);
            addDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Clearing the field on dismiss means a reopened dialog starts empty, whether
                    // it closed through confirm or through cancel.
                    editText.setText("");
                }
            });
            addDialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Spaces are trimmed before the empty and duplicate checks, so "  " counts as
                    // empty and " Food " is treated as "Food".
                    String title = editText.getText().toString().trim();
                    if (!TextUtils.isEmpty(title))
                    {
                        // The duplicate check covers only this page's kind and is case-sensitive:
                        // if "Food" exists, "Food" is refused but "food" is added. A refusal
                        // returns early and keeps the dialog open with its text.
                        for (KACategory item : adapter.getData())
                        {
                            if (item.realmGet$title().equals(title))
                            {
                                ToastUtils.showToast(getContext(), "类别已存在", Toast.LENGTH_SHORT);
                                return;
                            }
                        }

                        KACategory item = new KACategory();
                        // A random UUID key means copyToRealmOrUpdate inserts a new row rather
                        // than matching an existing one.
                        item.realmSet$categoryId(UUID.randomUUID().toString());
                        item.realmSet$title(title);
                        // The adapter appends "_selected" to this icon name to find the image.
                        item.realmSet$icon("cg_default");
                        item.realmSet$incomeFlag(income);
                        // Not a system category, so the row allows long-click delete and left
                        // swipe.
                        item.realmSet$systemFlag(false);
                        item.realmSet$createTime(Calendar.getInstance().getTime());
                        // At creation both timestamps hold the same instant.
                        item.realmSet$updateTime(item.realmGet$createTime());

                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(item);
                        realm.commitTransaction();
                        adapter.notifyDataSetChanged();

                        // Dismissing the dialog triggers the listener that clears the text field.
                        addDialog.dismiss();
                    } else
                    {
                        ToastUtils.showToast(getContext(), "请输入类别名称", Toast.LENGTH_SHORT);
                    }
                }
            });
            addDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    addDialog.dismiss();
                }
            });
        }
        addDialog.show();

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Releases the instance opened in onCreate.
        realm.close();
    }

    private class CategoryAdapter extends BaseQuickAdapter<KACategory,BaseViewHolder>
    {

        public CategoryAdapter(List<KACategory> data)
        {
            super(R.layout.item_cg_m, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, KACategory item)
        {
           bindCategory(helper,item);
        }

        /**
         * A system category gets no long-click delete, no left swipe and a hidden next arrow. The
         * delete button listener is attached on every row.
         */
        protected void bindCategory(BaseViewHolder helper,final KACategory category)
        {
            helper.setText(R.id.name, category.realmGet$title()).setOnClickListener(R.id.del, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    confirmDelete(category);
                }
            }).setOnLongClickListener(R.id.content, new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // For system categories it returns false, which leaves the long click
                    // unconsumed.
                    if (!category.realmGet$systemFlag())
                    {
                        confirmDelete(category);
                        return true;
                    }
                    return false;
                }
            }).setVisible(R.id.next, !category.realmGet$systemFlag());

            ImageView icon = helper.getView(R.id.icon);
            // The image is looked up by name among mipmap resources, for example "cg_default"
            // becomes "cg_default_selected". The package name is written out here rather than
            // taken from the context.
            int res = resources.getIdentifier(category.realmGet$icon() + "_selected", "mipmap", "com.calnotix.accounting");
            // Each kind has its own background drawable. setSelected(true) then puts the view into
            // the selected state for that drawable and the image.
            icon.setBackgroundResource(category.realmGet$incomeFlag() ? R.drawable.sel_billing_income_cg : R.drawable.sel_billing_pay_cg);
            icon.setSelected(true);
            icon.setImageResource(res);

            ((SwipeMenu) helper.itemView).setCanLeftSwipe(!category.realmGet$systemFlag());
        }
    }
}
