/*
 * Carries one module entry: a Long key, seven Strings and a primitive custom flag, set through the
 * all-fields constructor or through setters. Nothing here interprets the permission or sort text.
 */
package user;

/**
 * 一個可用模組（程式）項目：權限值、名稱、英文代碼與排序；custom 標示 App 自行加入的項目。
 */
public class ConfigItem {

    private Long id;
    private String progDir;
    private String programType;
    private String modelClass;
    private String permission;
    private String name;
    private String programNameEn;
    /**
     * sort is a String, so if callers order items by comparing it as text, "10" sorts before "9".
     */
    private String sort;
    /**
     * Primitive boolean, so an item built with the empty constructor reads as not custom (false)
     * until setCustom runs.
     */
    private boolean custom;

    public ConfigItem() {
    }

    /**
     * The seven String parameters from progDir to sort are assigned by position, so a swapped pair
     * compiles without warning.
     */
    public ConfigItem(Long id, String progDir, String programType, String modelClass, String permission, String name, String programNameEn, String sort, boolean custom) {
        this.id = id;
        this.progDir = progDir;
        this.programType = programType;
        this.modelClass = modelClass;
        this.permission = permission;
        this.name = name;
        this.programNameEn = programNameEn;
        this.sort = sort;
        this.custom = custom;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProgDir() {
        return progDir;
    }

    public void setProgDir(String progDir) {
        this.progDir = progDir;
    }

    public String getProgramType() {
        return programType;
    }

    public void setProgramType(String programType) {
        this.programType = programType;
    }

    public String getModelClass() {
        return modelClass;
    }

    public void setModelClass(String modelClass) {
        this.modelClass = modelClass;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProgramNameEn() {
        return programNameEn;
    }

    public void setProgramNameEn(String programNameEn) {
        this.programNameEn = programNameEn;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public boolean getCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

}
