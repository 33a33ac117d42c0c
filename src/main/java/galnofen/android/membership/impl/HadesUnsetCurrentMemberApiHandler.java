/*
 * Logs its outcomes just as its parent does; because the parent calls getApiMethod, the lines read
 * "handle [hadesUnsetCurrentMember] response : ...".
 */
package galnofen.android.membership.impl;

/**
 * Api handler for "hadesUnsetCurrentMember"; the app gets no callback, the result is only logged.
 */
public class HadesUnsetCurrentMemberApiHandler extends HadesSetCurrentMemberApiHandler {

	@Override
	public String getApiMethod() {
		return "hadesUnsetCurrentMember";
	}
}
