/*
 * Orders version strings by splitting them into blocks at dots, whitespace, underscores and
 * hyphens, then comparing the blocks in turn. Inside a block it compares runs of digits and runs
 * of text one after another. compare(s1, s2, maxBlocks) does the work, and the two-argument
 * compare, the shared default instance and isCompatible all call it. main prints a sample sort and
 * some comparisons.
 */
package com.tallarix.common.connection.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version comparator supports sorting, and comparing string version values.   
 */
public class VersionComparator implements Comparator<String> {
	
	private static VersionComparator comparator = new VersionComparator();
	/**
	 * Both bounds are inclusive. A null max rejects every non-null version, because null sorts
	 * lowest.
	 */
	public static boolean isCompatible(String verToCheck, String compatibleMin, String compatibleMax) {
		if (comparator.compare(verToCheck, compatibleMax) > 0) return false;
		else if (comparator.compare(verToCheck, compatibleMin) < 0) return false;
		else return true;
	}
	
	public static VersionComparator getDefault() {
		return comparator;
	}
	
	private Pattern splitPattern = Pattern.compile("[\\.\\s_\\-]+"); // . or white space or _ or -
	private Pattern numberPattern = Pattern.compile("(\\d+)*(\\D+)*");
	
	
	@Override
	public int compare(String s1, String s2) {
		return compare(s1, s2, Integer.MAX_VALUE);
	}
	
	public int getNumBlocks(String s1) {
		if (s1 == null) return 0;
		
		return splitPattern.split(s1).length;
	}
	
	/**
	 * Blocks past maxBlocks are ignored, and a missing or blank block counts as "0". So "2" equals
	 * "2.0.0", and with maxBlocks 2 "2.1.5" equals "2.1.9".
	 */
	public int compare(String s1, String s2, int maxBlocks) {
		if (s1 == s2 || 
				(s1 != null && s1.equals(s2))) return 0;
		if (s1 == null) return -1;
		if (s2 == null) return 1;
		
		String[] split1 = splitPattern.split(s1);
		String[] split2 = splitPattern.split(s2);
		
		int max = Math.max(split1.length, split2.length);
		max = Math.min(maxBlocks, max);
		
		for (int i = 0; i < max; i++) {
			String comp1 = ((i < split1.length && split1[i].trim().length() != 0) ? split1[i] : "0"); //Set blank values to 0 as they are relatively empty, but just sort up
			String comp2 = ((i < split2.length && split2[i].trim().length() != 0) ? split2[i] : "0"); //Set blank values to 0 as they are relatively empty, but just sort up
			
			int result = compareBlock(comp1, comp2);
			if (result != 0) return result;
		}
		
		return 0;
	}
	
	/**
	 * Digit runs compare as numbers and text runs ignore case. So "01" equals "1", "21" is greater
	 * than "11", and "A" equals "0a" because a missing number counts as 0.
	 */
	protected int compareBlock(String comp1, String comp2) {
		int comp = comp1.compareToIgnoreCase(comp2);
		if (comp == 0) return 0; //Same
		
		Matcher match1 = numberPattern.matcher(comp1);
		Matcher match2 = numberPattern.matcher(comp2);
		// Loops until both matchers reach the end; a side that has run out counts as 0 with empty
		// text. So in "b14" against "b14a", "b" ties "b", then 14 ties 14 but "" is less than "a".
		while (!(match1.hitEnd() && match2.hitEnd())) {
			boolean m1Find = match1.find();
			boolean m2Find = match2.find();
			
			
			long intPart1 = (m1Find && match1.group(1) != null ? Long.parseLong(match1.group(1)) : 0);
			long intPart2 = (m2Find && match2.group(1) != null ? Long.parseLong(match2.group(1)) : 0);
			String alpha1 = (m1Find && match1.group(2) != null ? match1.group(2).toLowerCase() : "");
			String alpha2 = (m2Find && match2.group(2) != null ? match2.group(2).toLowerCase() : "");
			
			if (intPart1 < intPart2) return -1;
			else if (intPart1 > intPart2) return 1;
			else {
				// Returns the raw compareToIgnoreCase difference, which need not be -1 or 1.
				int compAlphaPart = alpha1.compareToIgnoreCase(alpha2);
				if (compAlphaPart != 0) return compAlphaPart;
			}
		}

		return 0; //equal
	}
	

	public static void main(String[] args) {
		VersionComparator vc = new VersionComparator();
		String[] versions = new String[] { "2.0", "2.A", "2.1", "2.0a", "2.01", "2.0.1a", "2.0.1" };
		// Shuffles the array in place through its list view before it is sorted.
		Collections.shuffle(Arrays.asList(versions));
		
		for (String str: versions) {
			System.out.print(str + ", ");
		} System.out.println("");
		Arrays.sort(versions, vc);
		for (String str: versions) {
			System.out.print(str + ", ");
		} System.out.println("");
		
		System.out.println("2.0A/2.a: " + vc.compare("2.0A", "2.a"));
		System.out.println("2.0A.0/2.a: " + vc.compare("2.0A.0", "2.a"));
		System.out.println("2.0A.0/2.a.1: " + vc.compare("2.0A.0", "2.a.1"));
		System.out.println("2.1/2.01: " + vc.compare("2.1", "2.01"));
		System.out.println("2.21/2.11: " + vc.compare("2.21", "2.11"));
		System.out.println("2.0a14b/2.0a14c: " + vc.compare("2.0a14b", "2.0a14c"));
		System.out.println("2.b14b/2.b14a: " + vc.compare("2.b14b", "2.b14a"));
		System.out.println("2.b14/2.b14a: " + vc.compare("2.b14", "2.b14a"));
		System.out.println("2.01a02/2.1a2: " + vc.compare("2.01a02", "2.1a2"));
	}
}
