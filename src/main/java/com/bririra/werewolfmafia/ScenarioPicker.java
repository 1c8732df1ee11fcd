package com.bririra.werewolfmafia;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Controller for the scenario picker which allows users to choose between different scenarios such as Chiefton.
 * Each scenario will alter gameplay somewhat. Description in the app is given with {@link Scenario#Scenario()}
 */
public class ScenarioPicker extends AbstractActivity {
	
	/**
	 * The same key must be used by the activity that starts this picker and reads its result.
	 */
	private static final String SCENARIO = "com.cyanided.wwmafia.SCENARIO";
	
	private ListView scenario_list;
	private TextView scenario_description;
	private Scenario scenario_selected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scenario_picker);
		setupActionBar();
		
        Bundle b = getIntent().getExtras();
        if (b != null) {
        	// Without extras scenario_selected stays null and the description lookup below throws.
        	scenario_selected = (Scenario) b.getSerializable(SCENARIO);
        }

		scenario_description = (TextView) findViewById(R.id.scenario_description);
		scenario_description.setText(scenario_selected.getDescription());
		
		scenario_list = (ListView) findViewById(R.id.scenario_list);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, scenario_selected.getAllNames());
		scenario_list.setAdapter(arrayAdapter);		
		
		scenario_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Only scrolls to the stored scenario; no item is checked.
		scenario_list.setSelection(scenario_selected.getPosition());
		scenario_list.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {		
				scenario_selected.setScenario(position);
				scenario_description.setText(scenario_selected.getDescription());
			}
			/**
			 * Not part of OnItemClickListener, so never called
			 */
			public void onNothingSelected(AdapterView parentView) {}
		});
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.game_narrator, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The result must be set before navigating up or the choice is lost.
			setIntent();
			NavUtils.navigateUpFromSameTask(this);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	public void returnScenario(View v) {
		setIntent();
		finish();
	}
	
	/**
	 * Communicates the selected scenario back to the calling activity
	 */
	public void setIntent() {
		// The target class does not matter; only the extras and RESULT_OK reach the caller.
		Intent intent = new Intent(ScenarioPicker.this, ScenarioPicker.class);
		Bundle b = new Bundle();
		b.putSerializable(SCENARIO, this.scenario_selected);
		intent.putExtras(b);
		setResult(RESULT_OK, intent);
	}
	
}
