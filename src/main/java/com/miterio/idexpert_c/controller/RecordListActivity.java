/*
 * Shows stored push records as a scrolling list that loads 20 at a time from RecordManager. Each
 * onResume re-obtains the manager and calls refreshList. refreshList takes a fresh snapshot of the
 * records, installs a new adapter holding the first page, and replaces the scroll listener. That
 * listener appends the next page about half a second after scrolling stops. Tapping a row opens
 * RecordSIActivity with the tapped record, and the clear button asks for confirmation before
 * clearing every record and rebuilding the list.
 */
package com.miterio.idexpert_c.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.Extends.BaseActivity;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.manager.RecordManager;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordListActivity extends BaseActivity {

    private ImageButton backButton, clearButton;
    private CommonUI commonUI;
    private RecyclerView recordList;
    private RecordManager recordManager;
    /**
     * Snapshot from recordManager.getRecords(), replaced on every refreshList; paging indexes into
     * whichever snapshot is current, so it must be set before getRecordRange runs.
     */
    private List records;
    private RecordAdapter adapter;

    /**
     * Shared by every row's click listener, so the one-second repeat guard applies across all
     * rows, not per row.
     */
    private long lastClickTime=0;
    /**
     * Registered as a field initializer so registration happens before the activity reaches the
     * started state, as the Activity Result API requires; returning from the detail screen still
     * triggers onResume, which reloads the list.
     */
    private ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Nothing to do when the detail screen returns
        }
    });
    /**
     * Bound to the main looper so delayed page loads run on the UI thread, where the adapter may
     * be modified.
     */
    private Handler handler=new Handler(Looper.getMainLooper());


    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = getResources().getString(R.string.c3);
                commonUI.showAlertDialogNoTitle(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the positive button clears; any other button just dismisses the
                        // dialog.
                        if(i==DialogInterface.BUTTON_POSITIVE) {
                            // Clean all record
                            recordManager.clearAll().log(null, RecordListActivity.class);
                            // Rebuilds the adapter from the reloaded records so the list reflects
                            // the cleared state at once.
                            refreshList();
                        }
                        dialogInterface.dismiss();
                    }
                });
            }
        });

    }

    private void initViews() {
        recordList = (RecyclerView) findViewById(R.id.d0);
        clearButton = (ImageButton) findViewById(R.id.F);
        backButton = (ImageButton) findViewById(R.id.z);
        setListeners();
    }

    /**
     * Collects indices from start inclusive to end exclusive and skips any index at or past
     * records.size(); with 25 records, (20, 40) yields 5 items and (40, 60) yields an empty list.
     */
    private List getRecordRange(int start, int end) {
        List retList = new ArrayList<>();

        for(int i=start; i<end; i++) {
            if(i < records.size())
                retList.add((PushData) records.get(i));
        }
        return retList;
    }

    private boolean hasRecords(){
        // True whenever at least one record exists, because the first page always includes index
        // 0.
        return getRecordRange(0, 20).size() > 0;

    }

    /**
     * Builds everything anew rather than updating in place, so the list restarts at the first page
     * after every resume or clear.
     */
    private void refreshList() {
        records = recordManager.getRecords();
        recordList.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false));
        adapter = new RecordAdapter(this, getRecordRange(0, 20),hasRecords());
        recordList.setAdapter(adapter);

        // refreshList runs on every resume and after clearing, so without this each call would
        // stack another listener and fire duplicate page loads.
        recordList.clearOnScrollListeners();
        recordList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    // 停止滚动时，载入下一批记录
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // With 20 rows shown this requests indices 20 to 39; once the records
                            // are exhausted the request comes back empty.
                            appendRecordRange(adapter.getItemCount(), adapter.getItemCount() + 20);
                        }
                    }, 500);

                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

    }

    private void initRecordManager() {
        // Re-fetched and re-initialised with this activity on every resume, before refreshList
        // reads records from it.
        recordManager = RecordManager.getInstance();
        recordManager.initPreferences(this);
    }
    /**
     * An empty range still calls appendItems with null, which adds nothing but sets hasMore to
     * false and redraws the list.
     */
    private void appendRecordRange(int start, int end){
        List newRecords = getRecordRange(start, end);
        if(newRecords.size()>0)
            adapter.appendItems(newRecords, false);
        else
            adapter.appendItems(null, false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.w);
        commonUI = new CommonUI(RecordListActivity.this);
        initViews();
        PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Dismisses a dialog still held by commonUI so it is not left attached to the destroyed
        // window; commonUI is cleared only when such a dialog exists.
        if(commonUI!=null && commonUI.getDialog()!=null) {
            commonUI.getDialog().dismiss();
            commonUI.setDialog(null);
            commonUI = null;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Done here rather than in onCreate so that changes made while the activity was in the
        // background are shown when it returns to the foreground.
        initRecordManager();
        refreshList();
    }


    /**
     * Inner class, so it uses the activity's resources, lastClickTime and resultLauncher directly;
     * items is its own growing list of PushData, separate from records.
     */
    private class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder>{

        Activity activity;
        List items;
        boolean hasMore;

        public RecordAdapter(Activity activity, List item,  boolean hasMore) {
            this.activity = activity;
            this.items = item;
            this.hasMore=hasMore;
        }



        @Override
        public void onBindViewHolder(@NonNull RecordViewHolder holder, final int index) {
            bind(holder, index);
        }

        public void bind(RecordViewHolder holder, final int index) {
            final int position = index;

            final PushData record = (PushData) items.get(position);

            // The title joins getTitle(activity) and getAcct() with a hyphen.
            String title = record.getTitle(activity) + "-" + record.getAcct();
            String statusStr = record.getStatus();
            Drawable statusIcon = null;

            // Maps the raw status to a label, icon and colour; a status that matches no branch
            // keeps its raw text and gets no icon and no colour change.
            if(statusStr.equals("confirm")){
                statusIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.l, null);
                statusStr = getResources().getString(R.string.Q2);
                holder.statusText.setTextColor(Color.parseColor("#2CCC9A"));

            }else if(statusStr.equals("cancel")){
                statusIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.k, null);
                statusStr = getResources().getString(R.string.P2);
                holder.statusText.setTextColor(Color.parseColor("#FB3E53"));

            }else if(statusStr.equals("timeout") || statusStr.equals("not arrived")){
                statusIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.m, null);
                if(statusStr.equals("not arrived")) {
                    statusStr = getString(R.string.U2);
                }else{
                    statusStr = getString(R.string.V2);
                }
                holder.statusText.setTextColor(Color.parseColor("#9FA0A0"));
            }

            // getReceiveTime is read as epoch milliseconds and formatted in the device's default
            // time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date(record.getReceiveTime());
            holder.timeText.setText(sdf.format(date));

            if(statusIcon!=null) {
                holder.statusIcon.setImageDrawable(statusIcon);
            }
            holder.titleText.setText(title);
            holder.statusText.setText(statusStr);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long clickTime = System.currentTimeMillis(); //获取当前时间
                    long timeInterval = clickTime - lastClickTime; //计算时间间隔
                    // A zero or negative interval, such as after the system clock moves back, is
                    // not treated as a repeat click.
                    if (0 < timeInterval && timeInterval < 1000) { //1秒内的重复点击不处理
                        return;
                    }
                    lastClickTime = clickTime; //更新记录的时间戳

                    Bundle bundle = new Bundle();
                    // RecordSIActivity reads the record back under this same key, so the two must
                    // match.
                    bundle.putSerializable("selectRecord", record);
                    Intent intent = new Intent(activity, RecordSIActivity.class);
                    intent.putExtras(bundle);
                    resultLauncher.launch(intent);
                }
            });
        }

        @NonNull
        @Override
        public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.y,parent,false);
            return new RecordAdapter.RecordViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * A null list adds nothing; notifyDataSetChanged rebinds every row, not only the appended
         * ones.
         */
        public void appendItems(List appendItems, boolean hasMore){

            if(appendItems!=null)
               items.addAll(appendItems);
            this.hasMore=hasMore;
            notifyDataSetChanged();
        }


        public class RecordViewHolder extends RecyclerView.ViewHolder{

            ImageView statusIcon;
            TextView titleText;
            TextView statusText;
            TextView timeText;

            public RecordViewHolder(@NonNull View itemView) {
                super(itemView);
                statusIcon = (ImageView) itemView.findViewById(R.id.N);
                titleText = (TextView) itemView.findViewById(R.id.B0);
                statusText = (TextView) itemView.findViewById(R.id.A0);
                timeText = (TextView) itemView.findViewById(R.id.y0);
            }
        }
    }



}
