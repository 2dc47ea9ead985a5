/*
 * Reads streams into byte arrays and strings, reusing buffers kept per thread to cut down on
 * allocations. readFromInputStream reads chunks through the thread's read buffer into the thread's
 * ByteArrayOutputStream, returns a copy of the bytes, and then resets the stream or replaces it if
 * it grew past 1 MB. A reflective handle on the stream's internal array lets getBaBufArray return
 * the data without copying it, and it copies only when that handle is unavailable.
 */
package com.obmetra.ptt;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

public class ResourceUtils {
	/**
	 * These sizes are read when each thread first uses a buffer, so a later change only affects
	 * threads that have not used one yet.
	 */
	public static int BYTE_ARRAY_BUF_SIZE = 16384, READBUF_SIZE = 2048;

	/***************************
	 * Threadlocal bufs
	 */
	// returns thread local static readbuf to help minimize memory allocations
	private static ThreadLocal _readBuf = new ThreadLocal(){
		protected synchronized Object initialValue() {
			return new byte[READBUF_SIZE];
		}
	};
	/**
	 * Every caller on the same thread gets the same array, and the next read overwrites its
	 * contents.
	 */
	public static byte[] getReadBuf(){ // reuse this to minimize allocations
		byte[] output = (byte[])_readBuf.get();
		return output;
    }	
	
	// String helper
	public static String readAsStringFromInputStream(InputStream is) throws IOException{
		// readLine drops line endings and each line gets "\n" appended, so "\r\n" becomes "\n" and
		// an unterminated last line gains one. The stream is decoded with the default charset and
		// is closed on return.
		StringBuilder output = new StringBuilder();
		BufferedReader in = null;
		try{
			in = new BufferedReader(new InputStreamReader(is));
			String strLine = null;
			while((strLine = in.readLine()) != null){
				output.append(strLine).append("\n");
			}
		}
		finally{
			if(in != null){
				try{
					in.close();
				}
				catch(Exception e){}
			}
		}
		
		return output.toString();
	}
	
	/****************************************
	 * Classes to handle thread-local small buffers to cache 
	 * for byte output, by avoiding new allocations every time
	 */
	// same pattern as readBuf, for staging output
	private static ThreadLocal _baBuf = new ThreadLocal(){
		protected synchronized Object initialValue() {
			return new ByteArrayOutputStream(BYTE_ARRAY_BUF_SIZE);
		}
	};

	private static ByteArrayOutputStream getBaBuf(){
		ByteArrayOutputStream output = (ByteArrayOutputStream)_baBuf.get();
		output.reset();
		return output;
	}
	private static void resetBaBuf(){
		ByteArrayOutputStream baBuf = (ByteArrayOutputStream)_baBuf.get();
		// size() counts bytes written. Under 1 MB the stream is reset and keeps its grown array; a
		// 2 MB read instead replaces it with a fresh 128 KB stream, so the large array is not held
		// by the thread.
		if(baBuf.size() < (1024 * 1024)){
			baBuf.reset();
		}
		else{
			try{
				baBuf.close();
			}
			catch(Exception e){
			}
			_baBuf.set(new ByteArrayOutputStream(128*1024));
		}
	}
	
	static Field g_baBufArrayField;
	static{
		try{
			// This reads the private field buf; if the lookup fails, the field stays null and
			// getBaBufArray falls back to copying.
			g_baBufArrayField = ByteArrayOutputStream.class.getDeclaredField("buf");
			if(g_baBufArrayField != null){
				g_baBufArrayField.setAccessible(true);
			}
		}
		catch(Exception e){
			g_baBufArrayField = null;
		}
	}
	
	/**
	 * The reflected array is the stream's live buffer and can be longer than baBuf.size(), so only
	 * the first size() bytes are valid. The toByteArray fallback returns an exact-length copy
	 * instead.
	 */
	public static byte[] getBaBufArray(ByteArrayOutputStream baBuf){
		byte[] output = null;
		if(g_baBufArrayField != null){
			try{
				output = (byte[])g_baBufArrayField.get(baBuf);
			}
			catch(Exception e){}
		}
		
		if(output == null){
			output = baBuf.toByteArray();
		}
		
		return output;
	}	

	/**
	 * The size limit is checked after each whole chunk is written, so with iMaxSize 3000 and
	 * 2048-byte reads the result is 4096 bytes. A limit of zero or less stops after the first
	 * chunk, and the stream is not closed here.
	 */
	public static byte[] readFromInputStream(InputStream is, int iMaxSize) throws Exception{
		byte[] output = null;
		final ByteArrayOutputStream baBuf = getBaBuf();
		try{
			int iTotal = 0, iRead = -1;
			final byte[] readBuf = ResourceUtils.getReadBuf();
			while(true){
				try{
					iRead = is.read(readBuf);
				}
				catch(IOException e){
					// An error before any data arrives is thrown; after partial data, the bytes
					// read so far are returned.
					if(baBuf.size() == 0){
						throw e;
					}
					else{ // at least still try to return something
						break;
					}
				}
				
				if(iRead >= 0){
					baBuf.write(readBuf, 0, iRead);
					iTotal += iRead;
					if(iTotal >= iMaxSize){
						break;
					}
				}
				else{
					break;
				}
			}
		}
		finally{
			// The bytes are copied before resetBaBuf, because the thread's buffer is reused by the
			// next call.
			output = baBuf.toByteArray();
			
			resetBaBuf();
		}						
		
		return output;
	}



	
}
