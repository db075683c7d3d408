/*
 * Names the AI chat settings, each tied to the string used as its preference key; declaration
 * order matters because the settings screen maps ordinals after VOICE to checkboxes.
 */
package tw.com.gartavan.app.scss12.schapp.models.ai_robot;

public enum AIChatSettingKey {
    VOICE("voice"),
    TAIWANESE("taiwanese"),
    TEALEAVE("tealeave"),
    STDLEAVE("stdleave"),
    HEALTH_ACC("health_acc"),
    PARMSG("parmsg")
    ;

    private final String key;

    AIChatSettingKey(String key) {
        this.key = key;
    }

    public static AIChatSettingKey[] all() {
        return values();
    }

    public String getKey() {
        return key;
    }
}
