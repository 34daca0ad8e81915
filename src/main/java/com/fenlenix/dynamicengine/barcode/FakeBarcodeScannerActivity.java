/*
 * Lets a user pick a scan outcome from a spinner and type scan text. It returns both as the
 * "result" and "text" extras of an activity result: onCreate wires the views, and okClicked sends
 * the answer.
 */
package com.fenlenix.dynamicengine.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenlenix.dynamicengine.R;

public class FakeBarcodeScannerActivity extends Activity {
	
	private Spinner modeSpinner;
	private EditText dataInput;
	
	/**
	 * Always finishes with RESULT_OK, even when "cancelled" is picked, because the chosen outcome
	 * travels in the "result" extra; the launching intent is reused to carry the extras.
	 */
	public void okClicked(View view) {
		String mode = modeSpinner.getSelectedItem().toString();
		
		Intent intent = getIntent();
		intent.putExtra("result", mode);
		intent.putExtra("text", dataInput.getText().toString());
		
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fake_barcode_scanner);
		
		modeSpinner = (Spinner) findViewById(R.id.spinner);
		String[] values = {"success", "cancelled", "not_available", "failed"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeSpinner.setAdapter(adapter);
		
		dataInput = (EditText) findViewById(R.id.edit);
	}

}
