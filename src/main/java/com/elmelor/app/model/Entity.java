/*
 * Base type for the model beans, giving them an int id, shared date patterns and a helper that
 * drains a stream into bytes.
 */
package com.elmelor.app.model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;

public  class Entity  implements Serializable {

	/**
	 * SDF_IN includes seconds; SDF_OUT stops at minutes.
	 */
	public static final SimpleDateFormat SDF_IN = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat SDF_OUT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private int id;
	
	public int getId() {
		return id;
	}

	public void setId(int Id) {
		this.id = Id;
	}
	
	/**
	 * Reads in 1024-byte chunks until read returns -1. Both streams are closed in the finally
	 * block, so the caller's stream is closed even when reading fails and cannot be read again.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			while ((len = inputStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
		} finally {
			outStream.close();
			inputStream.close();
		}
		return outStream.toByteArray();
	}


	
}
