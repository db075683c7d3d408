package app.refund;

/**
 * One family member or emergency contact as ContactItemBinder shows it. app, acc and property are
 * the server's flags: app/acc "1" when the member has the app or an account, property "2" when the
 * member's app access is suspended.
 */
public class ContactData {

    public String name;
    public String relation;
    public String altName;
    public String note;
    public String phone;
    public String work;
    public String company;
    public String app;
    public String acc;
    public String property;

    public boolean hasApp() {
        return "1".equals(app);
    }

    public boolean hasAcc() {
        return "1".equals(acc);
    }

    public boolean isCustodyDisabled() {
        return "2".equals(property);
    }
}
