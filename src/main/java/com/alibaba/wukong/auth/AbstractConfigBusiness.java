package com.alibaba.wukong.auth;

import java.util.List;

public abstract class AbstractConfigBusiness extends BaseComponent implements ConfigListener {

    public AbstractConfigBusiness(SdkRuntime runtime) {
        super(runtime);
    }

    public void onConfigurationChanged(String aConfigurationName, String aConfigurationValue) {

    }

    public List<String> getConfigurationNames() {
        return null;
    }
	
	@Override
	public void onResponse(String response) {
		
	}
}
