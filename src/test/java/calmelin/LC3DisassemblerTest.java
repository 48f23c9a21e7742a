/*
 * JUnit tests for LC3Disassembler, which prints its listing to standard output when it is
 * constructed on a .hex file. The disassemble helper captures that output. The tests feed it
 * either a file that CalmeLin wrote or hand-made hex lines.
 */
package calmelin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LC3DisassemblerTest {

    @TempDir
    File dir;

    /**
     * Disassembles the file and returns what it printed.
     */
    String disassemble(File hex) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is restored in finally, so an exception from the constructor does not leave
        // later output redirected.
        System.setOut(new PrintStream(printed));
        try {
            new LC3Disassembler(hex);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    void disassemblesTheHexThatTheAssemblerWrote() throws Exception {
        File asm = new File(dir, "prog.asm");
        Files.writeString(asm.toPath(), ".ORIG x3000\nLOOP ADD R1, R1, #-1\nBRp LOOP\nLEA R0, LOOP\nHALT\n.END\n");
        CalmeLin assembler = new CalmeLin(asm, true, true);
        assembler.writeSymbolTable();
        assembler.closeOpenFiles();
        // The branch target x3000 gets the generated label L0, and the immediate prints as signed
        // #-1.
        assertEquals("\t\t.orig x3000\nL0\t\tADD\tR1, R1, #-1\n\t\tBRP\tL0\n\t\tLEA\tR0, L0\n\t\tHALT\n\n",
                disassemble(new File(dir, "prog.hex")));
    }

    @Test
    void trapVectorsUseAllEightBits() throws Exception {
        File hex = new File(dir, "trap.hex");
        // F0A5 and lowercase f0ff decode with all eight vector bits, as xA5 and xFF.
        Files.writeString(hex.toPath(), "3000\nF025\nF0A5\nf0ff\n");
        assertEquals("\t\t.orig x3000\n\t\tHALT\n\t\tTRAP\txA5\n\t\tTRAP\txFF\n\n", disassemble(hex));
    }

    @Test
    void wordsThatNoInstructionUsesAreData() throws Exception {
        File hex = new File(dir, "data.hex");
        // 0000 is a branch with no condition bits and D123 uses opcode 1101, so both print as
        // .FILL. 0FFD at x3002 targets x3003-3 = x3000, which becomes L0.
        Files.writeString(hex.toPath(), "3000\n0000\nD123\n0FFD\n");
        assertEquals("\t\t.orig x3000\nL0\t\t.FILL\tx0000\n\t\t.FILL\txD123\n\t\tBRNZP\tL0\n\n", disassemble(hex));
    }
}
