/*
 * Holds the state of an audience picker. setOptions supplies the option entity and the codes
 * already chosen, then forces COMMON mode. Each setMode call rebuilds the published groups from
 * one slice of those options. Selection is a set of codes in insertion order, and every toggle
 * publishes a new set instead of changing the old one. The static resolveLabels works without any
 * instance: it maps stored codes back to display labels using every category of the options at
 * once.
 */
package app.msgpush2.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AudienceGroupEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AudienceOptionsEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ClassAudienceEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2GradeAudienceEntity;

public class AudienceSelectViewModel extends ViewModel {

    /**
     * COMMON shows school-wide and per-grade groups, DEPARTMENT shows departments and positions,
     * and CLASSROOM shows classes grouped by year digit; rebuildGroups also treats a null mode as
     * COMMON.
     */
    public enum AudienceMode {COMMON, DEPARTMENT, CLASSROOM}
    /**
     * One selectable entry; its code is what goes into the selection set and getSelectedList, and
     * the label is only for display.
     */
    public static final class AudienceItem {
        private final String code;
        private final String label;

        public AudienceItem(String code, String label) {
            this.code = code;
            this.label = label;
        }

        public String getCode() { return code; }
        public String getLabel() { return label; }
    }

    /**
     * A titled section of items that the picker shows together; the list is kept as passed, not
     * copied.
     */
    public static final class AudienceGroup {
        private final String label;
        private final List<AudienceItem> items;

        public AudienceGroup(String label, List<AudienceItem> items) {
            this.label = label;
            this.items = items;
        }

        public String getLabel() { return label; }
        public List<AudienceItem> getItems() { return items; }
    }

    /**
     * Null until setOptions is called, and while null rebuildGroups publishes an empty list
     * whatever the mode.
     */
    private Msgpush2AudienceOptionsEntity options;
    private final MutableLiveData<AudienceMode> mode = new MutableLiveData<>(AudienceMode.COMMON);
    /**
     * Codes keep insertion order and cannot repeat; the stored set is replaced, never mutated, so
     * each change reaches observers as a new value.
     */
    private final MutableLiveData<LinkedHashSet<String>> selectedIds = new MutableLiveData<>(new LinkedHashSet<>());
    private final MutableLiveData<List<AudienceGroup>> groups = new MutableLiveData<>(new ArrayList<>());

    /**
     * Duplicates in currentAudience collapse, e.g. [A, B, A] becomes {A, B}; a null list clears
     * the selection.
     */
    public void setOptions(Msgpush2AudienceOptionsEntity options, List<String> currentAudience) {
        this.options = options;
        LinkedHashSet<String> next = new LinkedHashSet<>();
        if (currentAudience != null) {
            next.addAll(currentAudience);
        }
        selectedIds.setValue(next);
        // Called even when the mode is already COMMON, because this is what rebuilds groups from
        // the new options.
        setMode(AudienceMode.COMMON);
    }

    public LiveData<AudienceMode> getMode() {
        return mode;
    }

    public LiveData<List<AudienceGroup>> getGroups() {
        return groups;
    }

    public LiveData<LinkedHashSet<String>> getSelectedIds() {
        return selectedIds;
    }

    public String selectedCountLabel() {
        return "已選擇 " + selectedSnapshot().size() + " 個推播對象";
    }

    public void setMode(AudienceMode next) {
        mode.setValue(next);
        rebuildGroups();
    }

    /**
     * Works on a copy so the published set is never edited in place. Re-adding moves a code to the
     * end: with {A, B}, toggling A gives {B}, and toggling A again gives {B, A}.
     */
    public void toggleSelection(String code) {
        LinkedHashSet<String> next = new LinkedHashSet<>(selectedSnapshot());
        if (next.contains(code)) {
            next.remove(code);
        } else {
            next.add(code);
        }
        selectedIds.setValue(next);
    }

    /**
     * Returns a fresh list, so callers can change it without affecting the selection.
     */
    public List<String> getSelectedList() {
        return new ArrayList<>(selectedSnapshot());
    }

    /**
     * The fallback empty set is not stored, so writing into it would be lost; callers copy it
     * first.
     */
    private LinkedHashSet<String> selectedSnapshot() {
        LinkedHashSet<String> current = selectedIds.getValue();
        return current != null ? current : new LinkedHashSet<>();
    }

    private void rebuildGroups() {
        if (options == null) {
            groups.setValue(new ArrayList<>());
            return;
        }
        AudienceMode current = mode.getValue() != null ? mode.getValue() : AudienceMode.COMMON;
        List<AudienceGroup> next;
        switch (current) {
            case DEPARTMENT:
                next = buildDepartmentGroups(options);
                break;
            case CLASSROOM:
                next = buildClassGroups(options);
                break;
            case COMMON:
            default:
                next = buildGradeGroups(options);
                break;
        }
        groups.setValue(next);
    }

    /**
     * Either section is left out when its list is null or empty, so the result holds zero, one or
     * two groups.
     */
    private List<AudienceGroup> buildDepartmentGroups(Msgpush2AudienceOptionsEntity o) {
        List<AudienceGroup> result = new ArrayList<>();
        if (o.getDepartments() != null && !o.getDepartments().isEmpty()) {
            List<AudienceItem> items = new ArrayList<>();
            for (Msgpush2AudienceGroupEntity d : o.getDepartments()) {
                items.add(new AudienceItem(d.getGroupCode(), d.getLabel()));
            }
            result.add(new AudienceGroup("處室", items));
        }
        if (o.getPositions() != null && !o.getPositions().isEmpty()) {
            List<AudienceItem> items = new ArrayList<>();
            for (Msgpush2AudienceGroupEntity p : o.getPositions()) {
                items.add(new AudienceItem(p.getGroupCode(), p.getLabel()));
            }
            result.add(new AudienceGroup("職稱", items));
        }
        return result;
    }

    /**
     * The school-wide section comes first. Each grade then gets its own group with exactly three
     * items, for the homeroom, parent and student codes, labelled with fixed text.
     */
    private List<AudienceGroup> buildGradeGroups(Msgpush2AudienceOptionsEntity o) {
        List<AudienceGroup> result = new ArrayList<>();
        if (o.getSchoolWide() != null && !o.getSchoolWide().isEmpty()) {
            List<AudienceItem> items = new ArrayList<>();
            for (Msgpush2AudienceGroupEntity g : o.getSchoolWide()) {
                items.add(new AudienceItem(g.getGroupCode(), g.getLabel()));
            }
            result.add(new AudienceGroup("全校", items));
        }
        if (o.getGrades() != null) {
            for (Msgpush2GradeAudienceEntity grade : o.getGrades()) {
                List<AudienceItem> items = new ArrayList<>();
                items.add(new AudienceItem(grade.getHomeroomGroupCode(), "導師"));
                items.add(new AudienceItem(grade.getParentGroupCode(), "家長"));
                items.add(new AudienceItem(grade.getStudentGroupCode(), "學生"));
                result.add(new AudienceGroup(grade.getLabel(), items));
            }
        }
        return result;
    }

    /**
     * Classes are grouped by getYearDigit, and LinkedHashMap keeps the order in which each digit
     * first appears. For classes 101 (digit 1), 201 (digit 2) and 102 (digit 1), the result is a
     * digit-1 group with four items (101 parent, 101 student, 102 parent, 102 student), followed
     * by a digit-2 group with two.
     */
    private List<AudienceGroup> buildClassGroups(Msgpush2AudienceOptionsEntity o) {
        List<AudienceGroup> result = new ArrayList<>();
        if (o.getClasses() != null) {
            Map<String, List<Msgpush2ClassAudienceEntity>> grouped = new LinkedHashMap<>();
            for (Msgpush2ClassAudienceEntity c : o.getClasses()) {
                grouped.computeIfAbsent(c.getYearDigit(), ignored -> new ArrayList<>()).add(c);
            }
            for (Map.Entry<String, List<Msgpush2ClassAudienceEntity>> entry : grouped.entrySet()) {
                List<AudienceItem> items = new ArrayList<>();
                for (Msgpush2ClassAudienceEntity c : entry.getValue()) {
                    items.add(new AudienceItem(c.getParentGroupCode(), c.getClassName() + " 家長"));
                    items.add(new AudienceItem(c.getStudentGroupCode(), c.getClassName() + " 學生"));
                }
                result.add(new AudienceGroup(entry.getKey() + "年級", items));
            }
        }
        return result;
    }

    /**
     * Null codes give an empty list, and null options return the codes unchanged. Categories are
     * added in a fixed order (school-wide, grades, classes, departments, positions), so when a
     * code repeats, the later put wins and a position label replaces an earlier one. A code not
     * found in the map is shown as itself. Class labels here have no space before the suffix,
     * unlike those built in buildClassGroups.
     */
    public static List<String> resolveLabels(Msgpush2AudienceOptionsEntity options, List<String> codes) {
        List<String> labels = new ArrayList<>();
        if (codes == null) {
            return labels;
        }
        if (options == null) {
            labels.addAll(codes);
            return labels;
        }
        Map<String, String> map = new LinkedHashMap<>();
        if (options.getSchoolWide() != null) {
            for (Msgpush2AudienceGroupEntity g : options.getSchoolWide()) {
                map.put(g.getGroupCode(), g.getLabel());
            }
        }
        if (options.getGrades() != null) {
            for (Msgpush2GradeAudienceEntity g : options.getGrades()) {
                map.put(g.getHomeroomGroupCode(), g.getLabel() + "導師");
                map.put(g.getParentGroupCode(), g.getLabel() + "家長");
                map.put(g.getStudentGroupCode(), g.getLabel() + "學生");
            }
        }
        if (options.getClasses() != null) {
            for (Msgpush2ClassAudienceEntity c : options.getClasses()) {
                map.put(c.getParentGroupCode(), c.getClassName() + "家長");
                map.put(c.getStudentGroupCode(), c.getClassName() + "學生");
            }
        }
        if (options.getDepartments() != null) {
            for (Msgpush2AudienceGroupEntity d : options.getDepartments()) {
                map.put(d.getGroupCode(), d.getLabel());
            }
        }
        if (options.getPositions() != null) {
            for (Msgpush2AudienceGroupEntity p : options.getPositions()) {
                map.put(p.getGroupCode(), p.getLabel());
            }
        }
        for (String code : codes) {
            String label = map.get(code);
            labels.add(label != null ? label : code);
        }
        return labels;
    }
}
