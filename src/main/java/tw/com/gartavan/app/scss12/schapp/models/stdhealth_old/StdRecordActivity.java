package tw.com.gartavan.app.scss12.schapp.models.stdhealth_old;

/**
 * Parent health record screen of the old health version (no "health_new_version" key). It shows
 * the same visits, contacts and signing as the new record screen.
 */
public class StdRecordActivity extends tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdRecordActivity {
}
