/*
 * Stores per-parameter metadata for a statement, looked up by 1-based parameter index. The
 * constructor fixes the declared parameter count. Each addParam call wraps one raw byte array in a
 * MachMetaData and appends it, so parameters are supplied in order. The getters check the index
 * against the declared count before reading the list, so reading index i needs at least i earlier
 * addParam calls.
 */
package com.selrito.jdbc;

import java.sql.SQLException;
import java.util.Vector;

public class MachTableMetaParam {
	/**
	 * Element i-1 holds parameter i. Only addParam fills it, so its size can be below paramCount.
	 */
	Vector<Object> paramTypeList = null;
    int paramCount = 0;
    
    protected MachConnection mcbConn = null;
    
    public MachTableMetaParam(MachConnection mcbConn, int paramCount) {
        this.mcbConn = mcbConn;
        this.paramCount = paramCount;
        // The count is only the initial capacity; the vector starts empty.
        paramTypeList = new Vector<Object>(paramCount);
    }
    
    public synchronized int getParamCount() {
        return this.paramCount;
    }
    
    public synchronized int getColumnType(int paramIndex) throws SQLException {
        
        if((paramIndex < 1) || (paramIndex > paramCount))
            throw new SQLException("invalid parameter index");
        
        // Index 1 reads element 0.
        int type = ((MachMetaData)paramTypeList.elementAt(paramIndex-1)).getColumnType();
        
        return type;
    }
    
    public int getPrecision(int paramIndex) throws SQLException {
        if((paramIndex < 1) || (paramIndex > paramCount))
            throw new SQLException("invalid parameter index");
        
        return ((MachMetaData)paramTypeList.elementAt(paramIndex-1)).getPrecision();
    }
    
    public int getScale(int paramIndex) throws SQLException {
        if((paramIndex < 1) || (paramIndex > paramCount))
            throw new SQLException("invalid parameter index");
        
        return ((MachMetaData)paramTypeList.elementAt(paramIndex-1)).getScale();
    }

    
    public int isNullable(int paramIndex) throws SQLException {
    	if((paramIndex < 1) || (paramIndex > paramCount))
            throw new SQLException("invalid parameter index");
 
    	return ((MachMetaData)paramTypeList.elementAt(paramIndex-1)).isNullable();
    }
   
    public void addParam(byte[] tmpData) {
         
        MachMetaData mmd = new MachMetaData(tmpData);
        // Appends, so the n-th call supplies parameter n.
        this.paramTypeList.addElement(mmd);
    }
    
    public void setParamType(int paramIndex, int sqlType) throws SQLException {
      
		// Checks against the entries actually added rather than the declared count, so only
		// parameters already added can be retyped.
		if((paramIndex < 1) || (paramIndex > paramTypeList.size()))
            throw new SQLException("invalid parameter index");         
        
		((MachMetaData)paramTypeList.elementAt(paramIndex-1)).setColumnType(sqlType);
    }
    
    public MachConnection getConnection() throws SQLException {
        return mcbConn;
    }
}
