/*
 * Lets the user keep short stored descriptions and pick some of them to send back to the screen
 * that opened this one. Descriptions come from ChargeService and show as check boxes, two per
 * table row; adding or deleting goes through ChargeService and then rebuilds the table from
 * storage. Submitting reads the checked boxes from the table rows, joins their text with
 * semicolons and returns it as the "descs" extra with result code 211, then finishes. The submit
 * and delete handlers expect each table child to be a TableRow that holds only CheckBoxes, which
 * is what refreshDescList builds.
 */
package com.zenvanex.charge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.zenvanex.charge.model.UserSession;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.utils.ChargeUtils;

import java.util.ArrayList;
import java.util.List;

public class OtherDescActivity extends ActionBarActivity {
	protected static final String TAG = "OtherDescActivity";
	private EditText descEditText;
	private Button addDescButton;
	private TableLayout descTable;
	private Button submitButton;
	private Button deleteDescButton;

	/**
	 * Rebuilds the table from storage, so any check marks are lost; an exception is only logged
	 * and can leave the table partly filled.
	 */
	private void refreshDescList() {
		try {
			ChargeService chargeService = new ChargeService(this);
			List<UserSession> list = chargeService.getAllDescs();
			// 先清空表格
			descTable.removeAllViews();
			int count = 0;
			List<CheckBox> cbList = new ArrayList<CheckBox>();
			// Boxes collect in cbList and are added as a row after every second one, so three
			// descriptions give rows [a, b] and [c].
			for (UserSession descRow : list) {
				CheckBox cb = new CheckBox(this);
				cb.setText(descRow.getToken());
				count++;
				cbList.add(cb);
				if (count % 2 == 0) {
					// 2列的显示
					TableRow tableRow = new TableRow(this);
					tableRow.addView(cbList.get(0));
					tableRow.addView(cbList.get(1));
					descTable.addView(tableRow);
					cbList.clear();
				}
			}

			// An odd count leaves one box behind, and it gets a row of its own.
			if (cbList.size() > 0) {
				// 加一个行
				TableRow tableRow = new TableRow(this);
				tableRow.addView(cbList.get(0));
				descTable.addView(tableRow);
				cbList.clear();
			}
		} catch (Exception e) {
			Log.d(TAG, "refreshDescList");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_desc);

		descEditText = (EditText) this.findViewById(R.id.editTextOtherDesc);
		descTable = (TableLayout) this.findViewById(R.id.tableLayoutOtherDesc);
		addDescButton = (Button) this.findViewById(R.id.buttonAddOtherDesc);
		addDescButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String desc = descEditText.getText().toString();
				// Only 1 to 8 characters are accepted; a 9-character entry is rejected with the
				// toast and nothing is stored.
				if (desc == null || desc.isEmpty() || desc.length() >= 9) {
					Toast.makeText(OtherDescActivity.this, "您需要添加描述，但是不能超过8个汉子",
							Toast.LENGTH_LONG).show();
					return;
				}
				ChargeService chargeService = new ChargeService(
						OtherDescActivity.this);
				chargeService.addDesc(ChargeUtils.generateId(), desc);
				descEditText.setText("");
				Toast.makeText(OtherDescActivity.this, "您添加备注成功",
						Toast.LENGTH_LONG).show();
				refreshDescList();

			}
		});

		submitButton = (Button) this.findViewById(R.id.buttonSubmit);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int count = descTable.getChildCount();
				String descs = "";
				for (int row = 0; row < count; row++) {
					try {
						TableRow tableRow = (TableRow) descTable
								.getChildAt(row);
						// A row can hold one or two boxes, so the inner loop uses each row's own
						// child count.
						for (int i = 0; i < tableRow.getChildCount(); i++) {
							CheckBox cb = (CheckBox) tableRow.getChildAt(i);
							if (cb.isChecked()) {
								descs = descs + cb.getText() + ";";
							}
						}
					} catch (Exception e) {
						Log.d(TAG, "buttonSubmit");
					}
				}
				if ("".equals(descs)) {
					Toast.makeText(OtherDescActivity.this,
							"请选择快捷备注，如果没有请先添加快捷备注", Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(OtherDescActivity.this,
						ChargePayActivity.class);
				// The trailing separator is dropped: checked "taxi" and "food" build "taxi;food;"
				// and send "taxi;food".
				intent.putExtra("descs", descs.substring(0, descs.length() - 1));
				OtherDescActivity.this.setResult(211, intent);
				OtherDescActivity.this.finish();

			}
		});

		deleteDescButton = (Button) this.findViewById(R.id.buttonDeleteDesc);
		deleteDescButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int count = descTable.getChildCount();
				ChargeService chargeService = new ChargeService(
						OtherDescActivity.this);
				for (int row = 0; row < count; row++) {
					try {
						TableRow tableRow = (TableRow) descTable
								.getChildAt(row);
						for (int i = 0; i < tableRow.getChildCount(); i++) {
							CheckBox cb = (CheckBox) tableRow.getChildAt(i);
							if (cb.isChecked()) {
								// Deletion goes by the box's text, which is the token shown in
								// refreshDescList.
								chargeService.deleteDesc(cb.getText()
										.toString());
							}
						}
					} catch (Exception e) {
						Log.d(TAG, "buttonDeleteDesc");
					}
				}
				// Rebuilding afterwards removes the deleted boxes and clears the remaining checks.
				refreshDescList();
			}
		});

		refreshDescList();
	}

}
