package host;

/**
 * Marks an activity that can host HomepageSettingFragmentV1 (the fragment checks for it when it
 * is attached).
 */
public interface HostListener {
}
