package com.alibaba.wukong.auth;

import java.util.List;

public abstract class AbstractConfigBusiness extends BaseComponent implements ConfigListener {

    public AbstractConfigBusiness(SdkRuntime runtime) {
        super(runtime);
    }

    /** Called when the channel starts; nothing by default. */
    public void start() {
    }

    /** Called when the channel shuts down; nothing by default. */
    public void stop() {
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
