// Stand-in for the school's web API: a part's own rules, where the generic ones can't do the server's work.
package schoolserver;

import java.util.ArrayList;
import java.util.List;

/**
 * A part's rules for its resources (joins, counts, filters, actions and side effects the server has):
 * {@link #answer} gives the reply to a call, or null to leave it to the generic rules
 * ({@link Api#generic}). Each part's class is schoolserver.&lt;Part&gt;Rules.
 */
interface Rules {
    String[] PARTS = {"Core", "Homepage", "Absent", "Stdbasicmgt", "LeaveAgent", "Stdhealth", "Hmbook", "Guard", "Msgpush",
        "CommBook", "Pickup", "Album", "AppChat", "Ipoint", "HumanResource", "Campus", "Misc"};
    List<Rules> ALL = load();

    Api.Reply answer(Api api, Api.Req r, Api.Token t);

    private static List<Rules> load() {
        List<Rules> all = new ArrayList<>();
        for (String part : PARTS) {
            try {
                all.add((Rules) Class.forName("schoolserver." + part + "Rules").getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                // this part has no rules of its own
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return all;
    }
}
