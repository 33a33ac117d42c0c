/*
 * Only the method name differs from the parent class. Reply and failure handling are inherited
 * unchanged, including the "Internal error" path for a reply with bad JSON.
 */
package galnofen.android.membership.impl;

import galnofen.android.extensions.MembershipModule;

/**
 * Api handler for "hadesFindOrCreateMember": its reply is read as a find, through onMemberFind.
 */
public class HadesFindOrCreateMemberApiHandler extends HadesFindMemberApiHandler {

	public HadesFindOrCreateMemberApiHandler(MembershipModule membershipModule) {
		super(membershipModule);
	}

	@Override
	public String getApiMethod() {
		return "hadesFindOrCreateMember";
	}
}
