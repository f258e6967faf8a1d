/*
 * Checks the best score and some backtrack cells printed by SmithWaterman.main.
 */
package org.cyrelin.pixie.smithwaterman;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SmithWatermanTest
{
    @Test
    public void mainPrintsBestLocalAlignmentAndBacktrackMatrix() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            SmithWaterman.main(new String[0]);
        } finally {
            System.setOut(out);
        }

        // AGCACACA against ACACACTA (9 columns): CACAC, five matches of 5, ends at row 7, column 6.
        String[] lines = printed.toString().split("\n");
        // Cells are numbered row * 9 + column, so row 7, column 6 is 69. DIAGONAL points 10 back
        // (69 to 59), UP points 9 back (76 to 67) and LEFT points 1 back. One line plus 81 cells
        // makes 82 lines.
        assertEquals("69\t25.0", lines[0]);
        assertEquals(82, lines.length);
        assertEquals("10\t5.0\t0\tDIAGONAL", lines[1 + 10]);
        assertEquals("11\t0.0\t-1\tSTOP", lines[1 + 11]);
        assertEquals("68\t8.0\t67\tLEFT", lines[1 + 68]);
        assertEquals("69\t25.0\t59\tDIAGONAL", lines[1 + 69]);
        assertEquals("76\t8.0\t67\tUP", lines[1 + 76]);
    }
}
