/*
 * SQLException with a message; built from another exception, it copies that message and chains it
 * via setNextException when it is a SQLException.
 */
package com.selrito.jdbc;

import java.sql.SQLException;

public class MachException extends SQLException {
	private static final long serialVersionUID = -1902040094322313271L;
	
	public MachException(String msg) {
		super(msg);
	}
	
	public MachException(Exception e) {
		super(e.getMessage());
		
		if (e instanceof SQLException){
			this.setNextException((SQLException) e);
		}
	}
}
