/*
 * Shows stored client details: in onCreate it reads the client record from DBManager once and
 * fills labels with the device UUID, device code and line name, plus the server root from
 * Constants.
 */
package com.mitevik.wieds.home;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mitevik.wieds.home.entity.ClientInfo;
import com.mitevik.wieds.home.util.Constants;
import com.mitevik.wieds.home.util.DBManager;

public class SysinforActivity extends Activity{
    private DBManager mgr;
    private TextView mMyUUID;
    private TextView mTaskListURL;
    private TextView mServerURL;
    private TextView mDeviceCode;
    private TextView mDisplayArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sysinfor);
        mgr = new DBManager(this);
        ClientInfo clientInfo = mgr.getClientInfo();

        mMyUUID = findViewById(R.id.myuuid);
        mMyUUID.setText(clientInfo.getDeviceUUID());


        mDeviceCode = findViewById(R.id.device_code);
        // A null device code or line name shows the not_set text; an empty string is shown as it
        // is.
        mDeviceCode.setText((clientInfo.getDeviceCode() == null)? this.getString(R.string.not_set) : clientInfo.getDeviceCode());

        mDisplayArea = findViewById(R.id.display_area);
        mDisplayArea.setText((clientInfo.getLineName() == null)? this.getString(R.string.not_set) : clientInfo.getLineName());

        mServerURL = findViewById(R.id.server_url);
        mServerURL.setText(Constants.SERVER_ROOT);
    }
}
