package tw.com.gartavan.app.scss12.schapp.models.classmgt;

/**
 * 我的預約, the fourth classroom-booking tab: the same list of the user's own reservations as
 * ClassmgtNewActivity.
 */
public class ClassmgtActivity extends ClassmgtNewActivity {
}
