/*
 * Checks the parsing helpers of this package against fixed inputs. It covers reading numbers and
 * bytes from strings, a hex formatter for edit fields, ordering versions block by block, and
 * platform checks driven by system properties. Each test calls static or newly built helpers
 * directly. The only state the tests share is the JVM's system properties and System.out, and the
 * tests that change them restore them in finally blocks.
 */
package com.tallarix.common.connection.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Insets;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParsingTest {

    @Test
    void stringParseUtilsReadsAndWritesNumbersAndBytes() {
        // Surrounding spaces and leading zeros are accepted. The 0x form is read as hex, and eight
        // hex digits wrap into the int's sign bit, so all bits set gives -1.
        assertEquals(7, StringParseUtils.parseInt(" 007 "));
        assertEquals(255, StringParseUtils.parseInt("0xFF"));
        assertEquals(-1, StringParseUtils.parseInt("0xFFFFFFFF"));
        // The safe variant returns 0 for text it cannot parse, where parseInt throws.
        assertEquals(0, StringParseUtils.parseIntSafe("seven"));
        assertThrows(NumberFormatException.class, () -> StringParseUtils.parseInt("seven"));
        // Stripping zeros keeps one digit, so an all-zero string does not become empty.
        assertEquals("0", StringParseUtils.removeLeadingWhiteAndZeros("000"));

        assertEquals("0xA", StringParseUtils.formatAsHex(10));
        // With a width of 4, -1 shows as four hex digits, 0xFFFF, not the eight of its full int.
        assertEquals("0xFFFF", StringParseUtils.formatAsHex(-1, 4));
        assertEquals("", StringParseUtils.formatAsHex(null));
        // Each byte is written as two unsigned hex digits, so -1 becomes 0xFF and 1 becomes 0x01,
        // joined by comma and space.
        assertEquals("0x01, 0xFF", StringParseUtils.simpleEncodeBytes(new byte[] {1, -1}));

        // Bare hex is read two digits per byte. The next case shows that 0x prefixes and both
        // comma and semicolon separators are accepted, and that a lone 2 still becomes one byte.
        assertArrayEquals(new byte[] {10, 11}, StringParseUtils.parseBytes("0A0B"));
        assertArrayEquals(new byte[] {1, (byte) 0xFF, 2}, StringParseUtils.parseBytes("0x01, 0xFF;2"));
        // With an odd digit count, "ABC" yields one byte, 0xBC, so the leading A is not kept.
        assertArrayEquals(new byte[] {(byte) 0xBC}, StringParseUtils.parseBytes("ABC"));
        // Blank input gives an empty array, not null.
        assertArrayEquals(new byte[0], StringParseUtils.parseBytes(" "));

        // Four values fill top, left, bottom and right in that order. Two values set only left and
        // right, leaving top and bottom at 0.
        assertEquals(new Insets(1, 2, 3, 4), StringParseUtils.parseInsets("1,2,3,4"));
        assertEquals(new Insets(0, 5, 0, 10), StringParseUtils.parseInsets("5,10"));
        // A space after the comma makes the parse return null rather than throw.
        assertNull(StringParseUtils.parseInsets("1, 2"));

        // Here the outer spaces go but the parts are not trimmed one by one, so the second element
        // stays " b".
        assertArrayEquals(new String[] {"a", " b"}, StringParseUtils.splitCommaSeparatedString(" a, b ", true));
        assertEquals(0, StringParseUtils.splitString(null, true, ",").length);
    }

    @Test
    void hexNumberFormatterEditsIntsAsHex() throws Exception {
        // Parsed values come back as doubles, so they are compared with 255.0 rather than an int.
        HexNumberFormatter formatter = new HexNumberFormatter(4);
        assertEquals(255.0, formatter.stringToValue("ff"));
        assertEquals(255.0, formatter.stringToValue("0xFF"));
        // As with parseInt, FFFFFFFF wraps to the int -1 before it becomes a double.
        assertEquals(-1.0, formatter.stringToValue("FFFFFFFF"));
        assertNull(formatter.stringToValue(null));
        assertThrows(ParseException.class, () -> formatter.stringToValue("xyz"));
        assertEquals("0xFF", formatter.valueToString(255.0));
        // The width given to the constructor caps the output digits as formatAsHex does. An
        // Integer is accepted as well as a Double.
        assertEquals("0xFFFF", formatter.valueToString(-1));
        assertEquals("", formatter.valueToString(null));
    }

    @Test
    void versionComparatorOrdersBlockByBlock() {
        VersionComparator vc = VersionComparator.getDefault();
        // Blocks compare as numbers, so 01 equals 1 and 21 sorts above 11.
        assertEquals(0, vc.compare("2.1", "2.01"));
        assertTrue(vc.compare("2.21", "2.11") > 0);
        // Inside a block, trailing letters are compared after the number they follow. A block that
        // extends another with more characters sorts after it.
        assertTrue(vc.compare("2.0a14b", "2.0a14c") < 0);
        assertTrue(vc.compare("2.b14", "2.b14a") < 0);
        // A letter block falls between numeric blocks: 2.0 < 2.A < 2.1.
        assertTrue(vc.compare("2.0", "2.A") < 0);
        assertTrue(vc.compare("2.A", "2.1") < 0);
        // Missing trailing blocks count as 0. The underscore, hyphen and dot all separate blocks.
        assertEquals(0, vc.compare("2", "2.0"));
        assertEquals(0, vc.compare("2_0-1", "2.0.1"));
        // The third argument caps how many blocks are compared, so only 2.0 is looked at and the
        // third block is ignored.
        assertEquals(0, vc.compare("2.0.1", "2.0.2", 2));
        assertTrue(vc.compare(null, "1") < 0);
        // A space separates blocks too, so "1.2 3" has three.
        assertEquals(3, vc.getNumBlocks("1.2 3"));

        // Both bounds are inclusive. 2.0.1 lies above 2.0, so it is outside the range, and a null
        // version is never compatible.
        assertTrue(VersionComparator.isCompatible("1.5", "1.0", "2.0"));
        assertTrue(VersionComparator.isCompatible("2.0", "1.0", "2.0"));
        assertFalse(VersionComparator.isCompatible("2.0.1", "1.0", "2.0"));
        assertFalse(VersionComparator.isCompatible(null, "1.0", "2.0"));

        // 10.0 must sort after 2.1, which a plain string sort would not do.
        String[] sorted = {"2.1", "10.0", "2.0.1", "2.0", "1.9b", "1.9a"};
        Arrays.sort(sorted, vc);
        assertEquals(List.of("1.9a", "1.9b", "2.0", "2.0.1", "2.1", "10.0"), List.of(sorted));
    }

    @Test
    void versionComparatorMainPrintsTheDemoOrdering() {
        // The real stream is kept so that finally can put it back even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            VersionComparator.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\\R");
        String[] ordered = lines[1].split(", ");
        assertEquals(7, ordered.length);
        for (int i = 1; i < ordered.length; i++) {
            assertTrue(VersionComparator.getDefault().compare(ordered[i - 1], ordered[i]) <= 0, lines[1]);
        }
        assertEquals("2.21/2.11: 1", lines[6]);
    }

    @Test
    void javaInfoUtilsTellsThePlatform() {
        // Expects the running JVM not to report itself as Java 5.
        assertFalse(JavaInfoUtils.isJava5());
        String os = System.getProperty("os.name");
        try {
            // The answer follows os.name as set at call time: Windows XP counts as limited,
            // Windows 10 does not, and dashboard.httpLimited=true forces true.
            System.setProperty("os.name", "Windows XP");
            assertTrue(JavaInfoUtils.isLimitedTCPConnections());
            System.setProperty("os.name", "Windows 10");
            assertFalse(JavaInfoUtils.isLimitedTCPConnections());
            System.setProperty("dashboard.httpLimited", "true");
            assertTrue(JavaInfoUtils.isLimitedTCPConnections());
        } finally {
            System.setProperty("os.name", os);
            System.clearProperty("dashboard.httpLimited");
        }
        // After the properties are restored, the host's own os.name is expected not to count as
        // limited.
        assertFalse(JavaInfoUtils.isLimitedTCPConnections());
    }
}
