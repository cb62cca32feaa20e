/*
 * Static helpers that parse and format strings: AWT Insets from comma lists, integers in decimal
 * or 0x hex, hex text for ints and byte arrays, and splitting on a separator. parseIntSafe wraps
 * parseInt, which calls removeLeadingWhiteAndZeros, and splitCommaSeparatedString delegates to
 * splitString.
 */
package com.tallarix.common.connection.util;

import java.awt.Insets;

/**
 * String parsing utility functions
 */
public class StringParseUtils {
	private static final String COMMA_SEPARATOR = ",";
	
	/**
	 * Four unsigned ints give top, left, bottom and right. Two give left and right with zero top
	 * and bottom, so "5,10" becomes Insets(0,5,0,10). Spaces or any other shape return null.
	 */
	public static Insets parseInsets(String str) {
		if (str != null && str.matches("\\d+,\\d+,\\d+,\\d+")) {
			String[] strs = str.split(",");
			return new Insets(Integer.parseInt(strs[0]), Integer.parseInt(strs[1]), 
					Integer.parseInt(strs[2]), Integer.parseInt(strs[3]));
		}
		else if (str != null && str.matches("\\d+,\\d+")) {
			String[] strs = str.split(",");
			return new Insets(0, Integer.parseInt(strs[0]), 0, Integer.parseInt(strs[1]));
		}
		else return null;
	}
	
	/**
	 * Always keeps at least one character, so " 007 " becomes "7" and "000" becomes "0".
	 */
	public static String removeLeadingWhiteAndZeros(String inStr) {
		if (inStr == null) return null;
		inStr = inStr.trim();
		while(inStr.length() > 1 && inStr.startsWith("0")) {
			inStr = inStr.substring(1);
		}
		return inStr;
	}
	
	/**
	 * Returns 0 for null, blank or unparseable input.
	 */
	public static int parseIntSafe(String intStr) {
		if (intStr == null || intStr.trim().isEmpty()) return 0;
		
		try {
			return parseInt(intStr);
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * Handle decimal ints with leading zeros and hex ints prefixed with 0x
	 */
	public static int parseInt(String intStr) {
		if (intStr == null) return 0;
		
		intStr = intStr.toLowerCase().trim();
			
		if (intStr.startsWith("0x")) {
			// Parsed as a long and cast to int, which keeps the low 32 bits, so "0xFFFFFFFF" gives
			// -1.
			long longVal = Long.decode(intStr);
			return (int)longVal;
		}
		else {
			return Integer.parseInt(removeLeadingWhiteAndZeros(intStr));
		}
	}
	
	public static String formatAsHex(Integer value) {
		return formatAsHex(value,8);
	}
	/**
	 * Digits are unsigned and unpadded. Past maxLength only the lowest digits stay, so 0x1234 with
	 * maxLength 2 gives "0x34".
	 */
	public static String formatAsHex(Integer value, int maxLength) {
		if (value == null) return "";
		String retValue = Integer.toHexString(value).toUpperCase();
		if (retValue.length() > maxLength) {
			retValue = retValue.substring((retValue.length() - maxLength));
		}
		return "0x" + retValue;
	}
	
	/**
	 * Each byte becomes two uppercase hex digits, so {1, -1} gives "0x01, 0xFF"; null gives an
	 * empty string.
	 */
	public static String simpleEncodeBytes(byte[] value) {
		StringBuffer sb = new StringBuffer();
		if (value == null) return sb.toString();
		for(byte b : value) {
			if (sb.length() > 0) sb.append(", ");
			sb.append("0x");
			String numVal = Integer.toHexString(b & 0xFF).toUpperCase();
			if (numVal.length() == 1) {
				sb.append("0");
			}
			sb.append(numVal);
		}
		return sb.toString();
	}
	
	public static byte[] parseBytes(String byteString) {
		if (byteString == null || byteString.trim().length() == 0) return new byte[0];
		// Removes only lowercase 0x prefixes and the whitespace next to them.
		byteString = byteString.replaceAll("\\s*\\Q0x\\E\\s*", ""); //remove 0x tags
		
		String[] byteStrs = byteString.split("[,;]"); //sperate commas OR semicolons
		// "0A0B" becomes {10, 11}, while "01,FF" with a separator becomes {1, -1}.
		if (byteStrs.length == 1 && //special case of a multiple characters in a single byte string
				byteStrs[0].length() > 1 && byteStrs[0].length() % 2 == 0) {
			byte[] retBytes = new byte[byteStrs[0].length() / 2];
			int counter = 0;
			for (int i = 0; i < byteStrs[0].length(); i += 2) {
				retBytes[counter] = (byte)Integer.parseInt(byteStrs[0].substring(i, i+2), 16);
				counter++;
			}
			
			return retBytes;
		}
		else {
			byte[] retBytes = new byte[byteStrs.length];
			for (int i = 0; i < byteStrs.length; i++) {
				retBytes[i] = (byte)Integer.parseInt(byteStrs[i], 16);
			}
			
			return retBytes;
		}
		
	}
	
	/**
	 * The separator is a regular expression and trailing empty pieces are dropped; trimming
	 * applies to the whole string, not to each piece.
	 */
	public static String[] splitString(String inString, boolean trimWhiteSpace, String separator) {
		String stringToParse = inString;
		if (stringToParse == null) stringToParse = "";
		else if (trimWhiteSpace) stringToParse = stringToParse.trim();
		
		if (stringToParse.length() > 0) {
			return stringToParse.split(separator);
		}
		else return new String[0];
	}
	
	public static String[] splitCommaSeparatedString(String inString, boolean trimWhiteSpace) {
		return splitString(inString, trimWhiteSpace, COMMA_SEPARATOR);
	}
}
