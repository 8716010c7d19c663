/*
 * Keeps child nodes inside the same wrapper: childSpi lets the superclass create the child against
 * the target, then passes it to wrapChild so each subclass wraps every descendant in its own type.
 */
package com.tordarel.license.secure;

import java.util.prefs.AbstractPreferences;

public abstract class WrappedPreferences extends DelegatedPreferences {
	protected WrappedPreferences(AbstractPreferences parent, String name, AbstractPreferences target) {
		super(parent, name, target);
	}
	
	@Override
	protected AbstractPreferences childSpi(String name) {
		return wrapChild(this, name, super.childSpi(name));
	}
	
	public abstract WrappedPreferences wrapChild(WrappedPreferences parent, String name, AbstractPreferences target);
}
