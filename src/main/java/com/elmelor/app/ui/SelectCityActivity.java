/*
 * Picks a province, city and district from the bundled city.json through three chained spinners,
 * and returns the chosen names and the district's zipcode. fillCities records curProvince,
 * rebuilds the city spinner and calls fillDistricts. fillDistricts records curCity and rebuilds
 * the district spinner under curProvince, so curProvince must be set first. Names in the launching
 * intent preselect the spinners.
 */
package com.elmelor.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.elmelor.app.R;
import com.elmelor.app.api.BaseActivity;
import com.elmelor.app.model.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 省市区选择。结果通过 ProviceName、CityName、DistrictName、ZipCode 返回（RESULT_OK）
 */
public class SelectCityActivity extends BaseActivity {

	Spinner sp_selectcity_province;
	Spinner sp_selectcity_city;
	Spinner sp_selectcity_district;
	Button btn_selectcity_ok;
	/** res/raw/city.json: [{name, city:[{name, district:[{name, zipcode}]}]}] */
	JSONArray provinces = new JSONArray();
	/**
	 * Spinners report their initial selection once they are laid out. Comparing against these
	 * indices keeps that callback from resetting the preselected city and district to 0.
	 */
	int curProvince = -1;
	int curCity = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.selectcity_activity);
		setTitle("选择省市区");

		sp_selectcity_province = (Spinner) findViewById(R.id.sp_selectcity_province);
		sp_selectcity_city = (Spinner) findViewById(R.id.sp_selectcity_city);
		sp_selectcity_district = (Spinner) findViewById(R.id.sp_selectcity_district);
		btn_selectcity_ok = (Button) findViewById(R.id.btn_selectcity_ok);

		try {
			// If the file cannot be read or parsed, provinces stays an empty array and all three
			// spinners are empty.
			provinces = new JSONArray(new String(Entity.readStream(getResources().openRawResource(R.raw.city)), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 按传入的名称预选，找不到的取第一项
		int p = indexOf(provinces, getIntent().getStringExtra("ProviceName"));
		int c = indexOf(cities(p), getIntent().getStringExtra("CityName"));
		int d = indexOf(districts(p, c), getIntent().getStringExtra("DistrictName"));
		sp_selectcity_province.setAdapter(adapter(provinces));
		sp_selectcity_province.setSelection(p);
		fillCities(p, c, d);

		sp_selectcity_province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != curProvince) {
					// A new province resets the city and district to their first entries.
					fillCities(position, 0, 0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		sp_selectcity_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != curCity) {
					fillDistricts(position, 0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btn_selectcity_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Province and city come from the tracked indices, and the district comes from the
				// spinner's current position.
				JSONObject province = provinces.optJSONObject(curProvince);
				JSONObject city = cities(curProvince).optJSONObject(curCity);
				JSONObject district = districts(curProvince, curCity).optJSONObject(sp_selectcity_district.getSelectedItemPosition());
				Intent intent = new Intent();
				intent.putExtra("ProviceName", province.optString("name"));
				intent.putExtra("CityName", city.optString("name"));
				intent.putExtra("DistrictName", district.optString("name"));
				intent.putExtra("ZipCode", district.optString("zipcode"));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	private void fillCities(int province, int city, int district) {
		curProvince = province;
		sp_selectcity_city.setAdapter(adapter(cities(province)));
		sp_selectcity_city.setSelection(city);
		fillDistricts(city, district);
	}

	private void fillDistricts(int city, int district) {
		curCity = city;
		sp_selectcity_district.setAdapter(adapter(districts(curProvince, city)));
		sp_selectcity_district.setSelection(district);
	}

	private JSONArray cities(int province) {
		JSONObject o = provinces.optJSONObject(province);
		// A missing province, city or city key yields an empty array, never null, so adapter and
		// indexOf can use the result directly.
		JSONArray a = o == null ? null : o.optJSONArray("city");
		return a == null ? new JSONArray() : a;
	}

	private JSONArray districts(int province, int city) {
		JSONObject o = cities(province).optJSONObject(city);
		JSONArray a = o == null ? null : o.optJSONArray("district");
		return a == null ? new JSONArray() : a;
	}

	private static int indexOf(JSONArray items, String name) {
		for (int i = 0; i < items.length(); i++) {
			if (items.optJSONObject(i).optString("name").equals(name)) {
				return i;
			}
		}
		// A name that is not found, including a null name, falls back to index 0, the first entry.
		return 0;
	}

	private ArrayAdapter<String> adapter(JSONArray items) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			// Labels are the name fields in JSON order, so a spinner position equals the JSON
			// index.
			names.add(items.optJSONObject(i).optString("name"));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}
}
