/*
 * JUnit tests that write LC-3 source into a temporary folder, run CalmeLin on it and compare the
 * written .hex, .obj and .sym files, or the AssemblyException message, with hand-encoded expected
 * values. The assemble helper calls writeSymbolTable and then closeOpenFiles before it reads
 * prog.hex. The error helper wraps assemble to capture the message in its "line:message:token"
 * form. In each expected hex list the first word is the origin.
 */
package calmelin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalmeLinTest {

    @TempDir
    File dir;

    /**
     * Writes the source to prog.asm and assembles it as main does. Returns the lines of prog.hex.
     */
    List<String> assemble(String source, boolean restricted) throws Exception {
        File asm = new File(dir, "prog.asm");
        Files.writeString(asm.toPath(), source);
        // The output files are read only after closeOpenFiles, so that all written data has
        // reached disk.
        CalmeLin assembler = new CalmeLin(asm, true, restricted);
        assembler.writeSymbolTable();
        assembler.closeOpenFiles();
        return Files.readAllLines(new File(dir, "prog.hex").toPath());
    }

    String error(String source, boolean restricted) {
        return assertThrows(AssemblyException.class, () -> assemble(source, restricted)).getMessage();
    }

    @Test
    void assemblesToHexObjAndSortedSym() throws Exception {
        List<String> hex = assemble("; example\n"
                + "        .ORIG x3000\n"
                + "        AND R1,R1,#0        ; clear\n"
                + "        ADD R1, R1, #-2\n"
                + "        ADD R2, R1, R1\n"
                + "LOOP    ADD R1, R1, #1\n"
                + "        BRn LOOP\n"
                + "        LEA R0, MSG\n"
                + "        PUTS\n"
                + "        HALT\n"
                + "MSG     .STRINGZ \"Hi, you;\"\n"
                + "PTR     .FILL MSG\n"
                + "        .END\n", true);
        // Worked encodings: AND R1,R1,#0 is 0101 001 001 1 00000 = 5260, and BRn LOOP at x3004
        // jumps back to x3003, an offset of x3003-x3005 = -2, which gives 09FE. The quoted comma
        // and ';' stay in the string as 002C and 003B.
        assertEquals(List.of("3000", "5260", "127E", "1441", "1261", "09FE", "E002", "F022", "F025",
                "0048", "0069", "002C", "0020", "0079", "006F", "0075", "003B", "0000", "3008"), hex);

        byte[] obj = Files.readAllBytes(new File(dir, "prog.obj").toPath());
        // The .obj file holds the same words as the .hex file, each as two bytes with the high
        // byte first.
        byte[] expected = new byte[hex.size() * 2];
        for (int i = 0; i < hex.size(); i++) {
            int word = Integer.parseInt(hex.get(i), 16);
            expected[2 * i] = (byte) (word >> 8);
            expected[2 * i + 1] = (byte) word;
        }
        assertArrayEquals(expected, obj);

        List<String> sym = Files.readAllLines(new File(dir, "prog.sym").toPath());
        // The first two lines of the .sym file are skipped as a header. PTR sits at x3011 because
        // MSG takes 8 characters plus a terminating zero, x3008 to x3010.
        assertEquals(List.of("//\tLOOP                    3003", "//\tMSG                     3008",
                "//\tPTR                     3011"), sym.subList(2, sym.size()));
    }

    @Test
    void duplicateLabelIsReportedWithItsLine() {
        assertEquals("3:Duplicate label:A", error(".ORIG x3000\nA ADD R1, R1, #1\nA HALT\n.END\n", false));
    }

    @Test
    void restrictedModeRefusesLdiOffsetsAndBranchesToFill() {
        assertEquals("-1:You are not allowed to use LDI.",
                error(".ORIG x3000\nLDI R1, P\nHALT\nP .FILL x4000\n.END\n", true));
        // Restricted-mode errors carry -1 instead of a line, and their token part is the whole
        // instruction.
        assertEquals("-1:You are not allowed to use an offset with the branch instructions. Use labels instead:BRz #2",
                error(".ORIG x3000\nBRz #2\nHALT\n.END\n", true));
        assertEquals("-1:Do not branch to a label created using .fill:BRz DATA",
                error(".ORIG x3000\nBRz DATA\nHALT\nDATA .FILL #5\n.END\n", true));
    }

    @Test
    void restrictedModeAllowsBranchesToLabelsThatOnlyResembleAFillLabel() throws Exception {
        // DATA2 resolves to the next word, an offset of 0 (0400), so only a label named exactly
        // DATA counts as a .FILL label. ONE is not refused even though DONE ends in the same
        // letters.
        assertEquals(List.of("3000", "0400", "F025", "0005"),
                assemble(".ORIG x3000\nBRz DATA2\nDATA2 HALT\nDATA .FILL #5\n.END\n", true));
        assertEquals(List.of("3000", "05FF", "0000", "0005"),
                assemble(".ORIG x3000\nONE BRz ONE\n.FILL #0\nDONE .FILL #5\n.END\n", true));
    }

    @Test
    void errorsNameTheirLineAndToken() {
        assertEquals("2:Duplicate .orig found:", error(".ORIG x3000\n.ORIG x3000\n.END\n", false));
        assertEquals("2:Invalid first register specified:R8", error(".ORIG x3000\nADD R8, R1, R2\n.END\n", false));
        assertEquals("3:Third argument must be register or immediate value:FOO",
                error(".ORIG x3000\n\nADD R1, R2, FOO\n.END\n", false));
    }

    @Test
    void labelsGetTheirAddressesAfterNegAndAtZero() throws Exception {
        // NEG becomes three words: ADD R1,R2,#0 (12A0), NOT R1,R1 (92BF) and ADD R1,R1,#1 (1261),
        // so L lands at x3003.
        assertEquals(List.of("3000", "12A0", "92BF", "1261", "127F", "3003"),
                assemble(".ORIG x3000\nNEG R1, R2\nL ADD R1, R1, #-1\nPTR .FILL L\n.END\n", false));
        // A label at address x0000 still resolves: BRnzp at x0001 back to x0000 is offset -2,
        // 0FFE.
        assertEquals(List.of("0000", "1261", "0FFE"),
                assemble(".ORIG x0000\nSTART ADD R1, R1, #1\nBRnzp START\n.END\n", false));
    }

    @Test
    void assemblingAgainReadsTheNewSourceAndLabels() throws Exception {
        File asm = new File(dir, "prog.asm");
        Files.writeString(asm.toPath(), ".ORIG x3000\nHALT\n.END\n");
        CalmeLin assembler = new CalmeLin(asm, false, true);
        // New source is read into the same assembler, and assemble then yields only its words:
        // BRnzp L to itself is offset -1, 0FFF.
        assembler.readASMFile(new ByteArrayInputStream(".ORIG x3000\nL BRnzp L\n.END\n".getBytes()));
        assembler.assemble();
        assertEquals(List.of(0x3000, 0x0FFF), assembler.getAssembly());
    }

    @Test
    void unrestrictedModeAssemblesLdi() throws Exception {
        // P is at x3002 and the PC after LDI is x3001, so the offset is 1 and the word is A201.
        assertEquals(List.of("3000", "A201", "F025", "4000"),
                assemble(".ORIG x3000\nLDI R1, P\nHALT\nP .FILL x4000\n.END\n", false));
    }

    @Test
    void tokensKeepQuotesCaseAndSplitAtCommas() throws Exception {
        // Comments may hold quotes and commas; a string keeps its spaces, ';' and escaped quote.
        assertEquals(List.of("3000", "0020", "0041", "0061", "0022", "003B", "0020", "0062", "0000",
                "1283", "3001", "3002"), assemble(".ORIG x3000 ; \"x, y\n"
                + ".FILL ' '\n"
                + "loop .FILL 'A'\n"
                + "Loop .STRINGZ \"a\\\"; b\"\n"
                + "ADD R1,R2,R3\n"
                + ".FILL loop\n"
                + ".FILL Loop\n"
                + ".END\n", false));
        assertEquals("2:Misplaced comma:,", error(".ORIG x3000\n, HALT\n.END\n", false));
    }
}
