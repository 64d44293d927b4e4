package cn.calsaza.hncourierlibrary.business.store;

import cn.calsaza.hncourierlibrary.business.model.AppConfigModel;

/**
 * Holds the newest app config the server named while the activity that registered it lives.
 */
public class AppStore {

    private AppConfigModel appConfig;

    public AppConfigModel getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(AppConfigModel appConfig) {
        this.appConfig = appConfig;
    }
}
