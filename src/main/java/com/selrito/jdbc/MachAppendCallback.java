/*
 * Single-method callback that implementers supply to receive a statement id, error message and
 * table name.
 */
package com.selrito.jdbc;

public interface MachAppendCallback {
	public void onAppendError(long statementId, String errmessage,
			String tablename);
}
