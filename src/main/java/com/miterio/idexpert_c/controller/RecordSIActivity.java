/*
 * Shows the details of one PushData record passed in under "selectRecord". onCreate calls
 * loadRecord before initViews, because initViews ends in showRecord, which reads the record.
 * showRecord turns the status and manual flag into a label, icon, colour and time description. It
 * chooses a type label from the FIDO flag or pgId, and shows or hides the mark area according to
 * the resulting label.
 */
package com.miterio.idexpert_c.controller;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.Extends.BaseActivity;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.util.Geofencing.Geofencing;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordSIActivity extends BaseActivity {

    private TextView titleText,statusText,descriptionText,markText,typeText;
    private TextView localizedText;
    private ImageView statusIcon;
    private ImageButton backButton;
    private LinearLayout markLayout;
    private PushData record;

    private void initViews() {
        localizedText =findViewById(R.id.u0);
        descriptionText = findViewById(R.id.y0);
        statusText = findViewById(R.id.A0);
        statusIcon = findViewById(R.id.N);
        backButton = findViewById(R.id.z);
        titleText = findViewById(R.id.E0);
        markLayout = findViewById(R.id.P);
        markText = findViewById(R.id.q0);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        typeText = findViewById(R.id.r0);

        showRecord();
    }

    /**
     * Expects the launching intent to carry extras with a PushData under "selectRecord", as
     * RecordListActivity supplies.
     */
    private void loadRecord() {
        Bundle bundle = getIntent().getExtras();
        record = (PushData) bundle.getSerializable("selectRecord");
    }

    private void showRecord() {
        Drawable statusIcon = null;

        // This variable is overwritten with the localized label, so the mark-area checks further
        // down compare against label strings rather than raw status values.
        String record_status = record.getStatus();
        String description = "";
        String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
        String checkTime = sdf.format(new Date(record.getCheckTime()));
        String receiveTime =sdf.format(new Date(record.getReceiveTime()));

        if (record_status.equals("confirm")) {
            statusIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.l, null);
            statusText.setTextColor(Color.parseColor("#2CCC9A"));
            if(record.isManual())
                record_status = getString(R.string.S2);
            else
                record_status = getString(R.string.Q2);
            // Confirm and cancel records get two lines: the receive time, then the check time,
            // each filled into a format string.
            description = getString(R.string.M2,receiveTime)
                    + "\n"
                    + getString(R.string.N, checkTime);

        }
        else if (record_status.equals("cancel")) {
            statusIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.k, null);
            statusText.setTextColor(Color.parseColor("#FB3E53"));
            if(record.isManual())
                record_status = getString(R.string.R2);
            else
                record_status = getString(R.string.P2);
            description = getString(R.string.M2,receiveTime)
                    + "\n"
                    + getString(R.string.N, checkTime);
        }
        else if (record_status.equals("timeout") || record_status.equals("not arrived")) {
            statusIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.m, null);
            statusText.setTextColor(Color.parseColor("#9FA0A0"));
            if (record_status.equals("not arrived"))
                record_status = getString(R.string.U2);
            else
                if(record.isManual())
                    record_status = getString(R.string.T2);
                else
                    record_status = getString(R.string.V2);
            // Timeout and not-arrived records show only the receive time, since they have no
            // check.
            description = getString(R.string.M2,receiveTime);
        }

        titleText.setText(record.getTitle(this));
        localizedText.setText(record.getLocalize(this,true));

        if (statusIcon != null) {
            this.statusIcon.setImageDrawable(statusIcon);
        }
        statusText.setText(record_status);
        descriptionText.setText(description);

        // The FIDO flag takes precedence over pgId; a record with neither gets the default label.
        if(record.isFidoPush()) {
            typeText.setText(R.string.x);
        }else if(record.getPgId()!=null){
            typeText.setText(R.string.y);
        }else{
            typeText.setText(R.string.w);
        }


        // Cancel records, whether labelled manual or automatic, reach this branch; the cancel
        // state decides what the mark area shows.
        if(record_status.equals(getString(R.string.R2)) || record_status.equals(getString(R.string.P2))){
            Geofencing.cancelState pushSI_CancelStatus = record.getPushSI_CancelStatus();
            switch (pushSI_CancelStatus){
                case INSIDE:
                    markLayout.setVisibility(View.VISIBLE);
                    markText.setText(record.getMarkName());
                    break;
                case OUTSIDE:
                    markLayout.setVisibility(View.VISIBLE);
                    // Double.toString keeps the shortest decimal form, and ROUND_FLOOR rounds
                    // toward negative infinity at 6 places: 25.0339639 becomes 25.033963 and
                    // -121.5654177 becomes -121.565418.
                    double latitude = new BigDecimal(Double.toString(record.getLatitude())).setScale(6, BigDecimal.ROUND_FLOOR).doubleValue();
                    String latitudeText = latitude+"";
                    double longitude = new BigDecimal(Double.toString(record.getLongitude())).setScale(6, BigDecimal.ROUND_FLOOR).doubleValue();
                    String longitudeText = longitude+"";
                    markText.setText(latitudeText + "," + longitudeText);
                    break;
                case NO_PERMISSION:
                    markLayout.setVisibility(View.VISIBLE);
                    markText.setText(R.string.u);
                    break;
                case GET_ERROR:
                    markLayout.setVisibility(View.VISIBLE);
                    markText.setText(getString(R.string.v));
                    break;
                case NOT_VERIFY:
                    // INVISIBLE hides the mark area but keeps its space in the layout, unlike
                    // GONE.
                    markLayout.setVisibility(View.INVISIBLE);
                    break;
            }

        }else if(record_status.equals(getString(R.string.S2)) || record_status.equals(getString(R.string.Q2))){
            // Confirm records, whether labelled manual or automatic, show the mark name only when
            // one is stored.
            if(record.getMarkName()!=null){
                markLayout.setVisibility(View.VISIBLE);
                markText.setText(record.getMarkName());
            }else{
                markLayout.setVisibility(View.INVISIBLE);
            }
        }else{
            // Timeout, not-arrived and unrecognised statuses hide the mark area.
            markLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.e);
        loadRecord();
        initViews();
    }
}
