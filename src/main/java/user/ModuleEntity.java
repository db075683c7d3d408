/*
 * Immutable name and version pair: both fields are final and set once in the constructor, with
 * getters and no setters.
 */
package user;

/**
 * 一個模組與其版本（權限值）。
 */
public class ModuleEntity {
    private final String name;
    private final String version;

    public ModuleEntity(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
