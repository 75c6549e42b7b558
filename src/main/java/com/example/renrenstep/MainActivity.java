package com.example.renrenstep;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.alibaba.wukong.auth.AuthService;

import adapter.CusAdapter;
import bean.Customer;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: a list of the customers handed over in the launching Intent.
 */
public class MainActivity extends Activity {

	/** Intent extra: a Serializable ArrayList of {@link Customer}. */
	public static final String EXTRA_CUSTOMERS = "customers";

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AuthService.getInstance().init(getApplicationContext());
		setContentView(R.layout.activity_main);

		List<Customer> customers = (List<Customer>) getIntent().getSerializableExtra(EXTRA_CUSTOMERS);
		CusAdapter adapter = new CusAdapter(this);
		adapter.setSource(customers != null ? customers : new ArrayList<Customer>());
		((ListView) findViewById(R.id.list)).setAdapter(adapter);
	}
}
