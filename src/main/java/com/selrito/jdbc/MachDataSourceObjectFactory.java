/*
 * Recreates data source objects from JNDI references. A Reference whose class name is exactly
 * MachDataSource or MachConnectionPoolDataSource goes to that class's Reference constructor. Every
 * other input, including null, a non-Reference and the XA class name, yields null.
 */
package com.selrito.jdbc;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class MachDataSourceObjectFactory implements ObjectFactory {
	public synchronized Object getObjectInstance(Object refObj, Name name, Context ctx, Hashtable htbl)
			throws Exception {
		String cname = null; // class name
		Object obj = null;

		if ((refObj == null) || !(refObj instanceof Reference)) {
			return null;
		}
		cname = ((Reference) refObj).getClassName();
		if (cname.equals("com.selrito.jdbc.MachDataSource")) {
			obj = new MachDataSource((Reference) refObj);
		} else if (cname.equals("com.selrito.jdbc.MachConnectionPoolDataSource")) {
			obj = new MachConnectionPoolDataSource((Reference) refObj);
		} else if (cname.equals("com.selrito.jdbc.SelritoXADataSource")) {
			obj = null;
		} else {
			return null;
		}

		return obj;
	}
}
