/*
 * Encodes values in the driver's binary wire format onto a buffered stream, writing every
 * multi-byte integer big-endian. Each writer handles one kind of field, and writeBufferData frames
 * a whole packet. Bytes reach the underlying stream only when the buffer fills, or on flush or
 * close. Two scratch arrays are reused across calls, so concurrent writers on one instance would
 * overwrite each other's field bytes.
 */
package com.selrito.jdbc;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MachOutputStream {
    private BufferedOutputStream output = null;
    private byte[] bytes_8 = new byte[8];
    private byte[] bytes_4 = new byte[4];

    public MachOutputStream(OutputStream out) throws IOException {
        this.output = new BufferedOutputStream(out);
    }

    public void close() throws IOException {		
        this.output.close();
    }
    
    public void flush() throws IOException {		
        this.output.flush();
    }

    /**
     * Length-prefixed write: a 4-byte big-endian size, then the bytes themselves. For example, 300
     * bytes gives the prefix 00 00 01 2C.
     */
    public void write(byte[] bytes) throws IOException{                
        int size = bytes.length;
        int size_t = 0;
        
        for ( int i = 3; i >= 0; i-- ) {
            size_t = size >>> (i * 8); 
            bytes_4[3-i] = (byte)size_t;
        }
		output.write(bytes_4, 0, 4);
		output.write(bytes, 0, bytes.length);
    }
    
    public void writeString(String str, String encoding) throws IOException{
    	write(str.getBytes(encoding));
    }
    
    public void writeUInt(long val) throws IOException{
    	long tmpValue = 0 ;
        //0~3:type
    	for ( int i = 3; i >= 0; i-- ) {
        	tmpValue = (val >>> (i * 8)); 
        	bytes_4[3-i] = (byte)tmpValue;
        }
        
		output.write(bytes_4, 0, 4);
    }
    
    /**
     * Only the low byte of val is kept, so a value such as 0x105 is sent as 00 00 00 05.
     */
    public void writeProtocol(long val) throws IOException{
       	bytes_4[0] = (byte)0;
       	bytes_4[1] = (byte)0;
       	bytes_4[2] = (byte)0;
       	bytes_4[3] = (byte)val;

       	output.write(bytes_4, 0, 4);
    }
    
    public void writeType(long type) throws IOException{
    	writeUInt(type);
    }
  
    /**
     * Writes an 8-byte field whose upper four bytes are zero and whose lower four hold the int, so
     * a negative size is not sign-extended.
     */
    public void writeLength(int size) throws IOException{
    	int size_t = 0 ;
    	for ( int i = 0; i < 4; i++ ) {
    		bytes_8[i] = 0;    		
    	}   	    	

    	for ( int i = 3; i >= 0; i-- ) {
        	size_t = (size >>> (i * 8)); 
        	bytes_8[7-i] = (byte)size_t;
        }    	
    	
        output.write(bytes_8, 0, 8);
    }
    
    /**
     * Unlike writeString(str, encoding), this sends no length prefix and uses the platform default
     * charset.
     */
    public void writeString(String str) throws IOException{
        output.write(str.getBytes(), 0, str.getBytes().length);
    }   

    public void writeBytes(byte[] bytes, int size) throws IOException{
        output.write(bytes, 0, size);    	
    }
    
    /**
     * Builds a 16-byte header and then the payload: protocol (4 bytes), a sequence flag fixed at 1
     * (4), a zero sequence (4) and the payload length (4). For example, a size of 5 gives a single
     * 21-byte write.
     */
    public void writeBufferData(long protocol, byte[] bytes, int size)
            throws IOException {
        int cnt = 0;
        
        byte[] sendB = new byte[16 + size];
        long tmpValue = 0 ;
        
        //0~3:type  4~7:seq+len
    	for ( int i = 3; i >= 0; i-- ) {
        	tmpValue = (protocol >>> (i * 8)); 
        	sendB[cnt++] = (byte)tmpValue;
        }
      
    	//seqFlag
    	long seqFlag = 0x01;
    	
    	for ( int i = 3; i >= 0; i-- ) {
        	tmpValue = (seqFlag >>> (i * 8)); 
        	sendB[cnt++] = (byte)tmpValue;
        }  	
    	
    	//seq
    	int size_t = 0 ;
    	for ( int i = 0; i < 4; i++ ) {
    		sendB[cnt++] = 0;    		
    	}    			    	
    	
    	//packetlen
    	for ( int i = 3; i >= 0; i-- ) {
        	size_t = (size >>> (i * 8)); 
        	sendB[cnt++] = (byte)size_t;
        }    	
        	    	
        if (size > 0) {
            System.arraycopy(bytes, 0, sendB, cnt, size);
        }
                
        output.write(sendB, 0, size + 16);
    }
}
