/*
 * Shows this device's UUID, code and display area from DBManager and lists the stored tasks in a
 * grid. Each task gets one numbered line with its description, its duration in seconds and a type
 * label.
 */
package com.mitevik.wieds.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.mitevik.wieds.home.entity.ClientInfo;
import com.mitevik.wieds.home.entity.Task;
import com.mitevik.wieds.home.util.DBManager;

import java.util.List;

public class WaitActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wait);
		DBManager dbManager = new DBManager(this);
		ClientInfo info = dbManager.getClientInfo();
		List<Task> taskList = dbManager.getTasks();
		TextView deviceUuid = findViewById(R.id.myuuid);
		deviceUuid.setText(getString(R.string.dev_uuid, info.getDeviceUUID()));
		TextView deviceCode = findViewById(R.id.device_code);
		deviceCode.setText(getString(R.string.dev_code, info.getDeviceCode()));
		TextView displayArea = findViewById(R.id.display_area);
		// Falls back to the not_set string when no line name is stored.
		displayArea.setText(getString(R.string.display_area, info.getLineName() == null ? getString(R.string.not_set) : info.getLineName()));

		TextView taskLabel = findViewById(R.id.task_label);
		taskLabel.setText("显示内容");

		GridView gridView = findViewById(R.id.tasks);
		// The transparent selector means focused or tapped grid cells show no highlight.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		ListItemAdapter adapter = new ListItemAdapter(this, taskList);
		gridView.setAdapter(adapter);
	}


	/**
	 * Adapter over the task list; getItem and getItemId return null and 0 rather than any task
	 * data.
	 */
	private class ListItemAdapter extends BaseAdapter {

		private Context context;
		private List<Task> taskList;

		public ListItemAdapter(Context context, List<Task> taskList) {
			this.context = context;
			this.taskList = taskList;
		}

		@Override
		public int getCount() {
			return taskList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call instead of reusing convertView.
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.application_layout, null);
			Task task = taskList.get(position);
			// VIDEO gets 视频 (video), PDF gets PDF, and any other type gets an empty label, with
			// case-sensitive matching. For example, position 0 with desc Intro, 30 seconds and
			// VIDEO gives "1. 内容：Intro   时长：30 秒   视频".
			String typeLabel = "";
			if(task.getResType().equals("VIDEO")){
				typeLabel = "视频";
			}else if(task.getResType().equals("PDF")){
				typeLabel = "PDF";
			}
			TextView title = view.findViewById(R.id.app_title);
			title.setText((position + 1) + ". 内容：" + task.getDesc() + "   " + "时长：" + task.getExecTime() + " 秒   " + typeLabel);
			title.setTextColor(Color.BLACK);
			return view;
		}
	}
}
