package cn.calsaza.hncourierlibrary.business.event;

/**
 * Asks the open pages to sync their cookies and reload; isSwitchLang after a language change.
 */
public class EventOnForcePageReload {

    private final boolean switchLang;

    public EventOnForcePageReload(boolean switchLang) {
        this.switchLang = switchLang;
    }

    public boolean isSwitchLang() {
        return switchLang;
    }
}
