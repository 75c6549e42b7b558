/*
 * Turns byte arrays into strings with a named charset, passing null through and rethrowing an
 * unknown charset as an unchecked IllegalStateException.
 */
package com.alibaba.wukong.auth;

import java.io.UnsupportedEncodingException;

public class ByteStringConverter {
	
	/**
	 * The message joins the charset name with the original exception text.
	 */
	private static IllegalStateException charsetError( String charsetName, UnsupportedEncodingException e) {
        return new IllegalStateException( charsetName + ": " + e);
    }
	  
	public static String bytesToString (byte[] bytes, String charsetName) {
		try {
		    return bytes == null ? null : new String (bytes, charsetName);
		} catch (UnsupportedEncodingException e) {
		    throw charsetError (charsetName, e);
		}
	}
	
	public static String bytesToUtf8String (byte[] bytes) {
		return bytesToString (bytes, "UTF-8");
		
	}

}
