/*
 * Forwards each storage operation of a preferences node to a target node. AbstractPreferences
 * keeps its locking and listener handling on this node, while the entries live in the target.
 */
package com.tordarel.license.secure;

import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

/**
 * Preferences node which hands every operation on to a target node.
 */
public abstract class DelegatedPreferences extends AbstractPreferences {
	private AbstractPreferences target;

	protected DelegatedPreferences(AbstractPreferences parent, String name, AbstractPreferences target) {
		super(parent, name);
		this.target = target;
	}

	@Override
	protected void putSpi(String key, String value) {
		target.put(key, value);
	}

	@Override
	protected String getSpi(String key) {
		// Passing null as the default makes a missing key return null, which
		// AbstractPreferences.get then replaces with the caller's default.
		return target.get(key, null);
	}

	@Override
	protected void removeSpi(String key) {
		target.remove(key);
	}

	@Override
	protected void removeNodeSpi() throws BackingStoreException {
		target.removeNode();
	}

	@Override
	protected String[] keysSpi() throws BackingStoreException {
		return target.keys();
	}

	@Override
	protected String[] childrenNamesSpi() throws BackingStoreException {
		return target.childrenNames();
	}

	@Override
	protected AbstractPreferences childSpi(String name) {
		// The child is the target's own node, created there if absent, and not a new forwarding
		// node.
		return (AbstractPreferences) target.node(name);
	}

	@Override
	protected void syncSpi() throws BackingStoreException {
		target.sync();
	}

	@Override
	protected void flushSpi() throws BackingStoreException {
		target.flush();
	}
}
