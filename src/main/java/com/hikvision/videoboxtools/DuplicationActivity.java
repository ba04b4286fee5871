/*
 * Asks how to treat upload files that already exist. The screen shows the count passed in the
 * duplication_count extra and reports the choice to the upload service held by ControllerActivity
 * before closing.
 */
package com.hikvision.videoboxtools;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DuplicationActivity extends Activity implements View.OnClickListener{

	private Button override,skip;
	private TextView dupCount;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_override);
		override = (Button)findViewById(R.id.override_file);
		skip = (Button)findViewById(R.id.skip_file);
		override.setOnClickListener(this);
		skip.setOnClickListener(this);
		dupCount = (TextView)findViewById(R.id.upload_count);
		// Falls back to 1 when the extra is absent.
		int count = getIntent().getIntExtra("duplication_count", 1);
		dupCount.setText(String.valueOf(count));
	}
	@Override
	public void onClick(View v) {
		// Each button passes its code to the service and closes the screen: 2 skips the duplicates
		// and 1 overwrites them.
		switch (v.getId()) {
		case R.id.skip_file:
			// 跳过重复文件
			ControllerActivity.getUploadService().setDuplicationOperation(
					2);
			finish();
			break;
		case R.id.override_file:
			// 覆盖重复文件
			ControllerActivity.getUploadService().setDuplicationOperation(
					1);
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	public void onBackPressed() {
		// Back is treated as skip, so the service also receives an answer when the screen is left
		// with the back key.
		ControllerActivity.getUploadService().setDuplicationOperation(
				2);
		finish();
	}
	
}
