/*
 * A two-pass assembler for LC-3 assembly text, which also hands .hex files to a disassembler when
 * run from the command line. The source is read once into a buffer. The first pass walks it with a
 * fresh token parser, advancing the location counter lc and recording each label's address. The
 * second pass walks it again and encodes every instruction and directive through asout, which
 * writes a hex line, two big-endian bytes to the .obj file and a word to an in-memory list. In
 * restricted mode, regex checks then scan the comment-stripped text for forbidden offsets,
 * instructions and branches to .fill labels. Every error goes through stdError as an
 * AssemblyException carrying "line:message:token", so the first error ends assembly; callers run
 * writeSymbolTable and closeOpenFiles after the constructor returns.
 */
package calmelin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Scanner;

import javax.swing.JOptionPane;

public class CalmeLin {

    /**
     * Maps each label name to its address. It is filled only on the first pass and read on the
     * second, which is what lets forward references resolve.
     */
    private HashMap<String, Integer> labels;
    /**
     * Every word emitted on the second pass in address order, starting with the origin address
     * that processOrigin emits.
     */
    private ArrayList<Integer> assembly = null;
    /**
     * The whole source with each line ending in "\n". Both passes and the restriction checks
     * re-read it from the start.
     */
    private StringBuilder asmFile;
    private File inputFile;
    /**
     * Location counter. Handlers advance it before encoding, so during encoding it holds the
     * address after the current word, which is the base for PC-relative offsets.
     */
    private int lc;
    private LC3TokenParser tokenParser;
    /**
     * Set by .end so that any later token is reported. It is reset at the start of each pass.
     */
    private boolean endFound = false;
    /**
     * False on the counting pass, where asout stores nothing and unknown labels are tolerated;
     * true on the pass that emits words.
     */
    private boolean secondPass = false;
    /**
     * When false, no .hex or .obj file is opened and emitted words go only to assembly.
     */
    private boolean writeFiles = true;
    private PrintWriter hexFile = null;
    private DataOutputStream objFile = null;
    /**
     * When true, assemble runs the regex restriction checks after the second pass.
     */
    private boolean restricted = true;

    /**
     * Assembles FILE.asm into FILE.hex, FILE.obj and FILE.sym, restricted unless -u is given, or
     * disassembles FILE.hex to standard output.
     */
    public static void main(String[] args) {
        // Restricted mode is the default; only a first argument of exactly "-u" turns it off, and
        // then a second argument is required. For example, "prog.asm" is one argument and
        // restricted, "-u prog.asm" is two and unrestricted, and "-u" alone gets the usage
        // message.
        boolean restricted = args.length == 0 || !args[0].equals("-u");
        if (args.length != (restricted ? 1 : 2)) {
            System.out.println("Usage: java -jar calmelin.jar [-u] FILE.asm | FILE.hex");
            System.exit(1);
        }
        // The file is always the last argument. A .hex name goes to the disassembler and skips
        // assembly entirely.
        File file = new File(args[args.length - 1]);
        if (file.getName().endsWith(".hex")) {
            new LC3Disassembler(file);
            return;
        }
        try {
            // The constructor runs both passes and writes the .hex and .obj files; the symbol
            // table needs the finished labels map, so it is written afterwards.
            CalmeLin assembler = new CalmeLin(file, true, restricted);
            assembler.writeSymbolTable();
            assembler.closeOpenFiles();
        } catch (AssemblyException e) {
            System.out.println(e.getMessage());
            // Echoes the source with line numbers so that the leading number of a message such as
            // "12:Duplicate label:LOOP" can be matched to its line.
            printFile(file);
            System.exit(1);
        }
    }

    /**
     * Rejects a name not ending in .asm before reading anything, because output names are made by
     * cutting off ".asm". A missing file or another IO failure is turned by stdError into an
     * AssemblyException with line -2, so callers only ever see one exception type.
     */
    public CalmeLin(File inputFile, boolean writeFiles, boolean restricted) throws AssemblyException {
        try {
            this.restricted = restricted;
            this.writeFiles = writeFiles;
            if (!inputFile.getName().endsWith(".asm")) {
                throw new AssemblyException("Assembly file must end with .asm");
            }
            this.inputFile = inputFile;
            readASMFile(inputFile);
            assemble();
        } catch (AssemblyException ex) {
            // The output files may be open when the second pass fails, and the caller gets no
            // object to close them with.
            closeOpenFiles();
            throw ex;
        } catch (FileNotFoundException ex) {
            stdError("Cannot find file", -2, "");
        } catch (IOException ex) {
            ex.printStackTrace();
            stdError("IO exception assembling file", -2, "");
        }
    }
    
    public void setRestricted(boolean restricted){
        this.restricted = restricted;
    }
    
    public void readASMFile(String filename) throws FileNotFoundException {
        readASMFile(new File(filename));
    }

    public void readASMFile(File inputFile) throws FileNotFoundException {
        readASMFile(new FileInputStream(inputFile));
    }

    /**
     * Re-terminates every line with "\n", so a final line without a newline still gets one.
     * Closing the Scanner also closes the stream passed in. This only fills asmFile; assemble must
     * run after it.
     */
    public void readASMFile(InputStream is) {
        BufferedInputStream bis = new BufferedInputStream(is);
        Scanner s = new Scanner(bis);
        asmFile = new StringBuilder();
        while (s.hasNextLine()) {
            asmFile.append(s.nextLine());
            asmFile.append("\n");
        }
        s.close();

    }

    /**
     * Processes the same text twice, each time with a new parser starting at the first token. Pass
     * one only advances lc and records labels; pass two encodes with every label known. Resetting
     * labels and assembly here lets the method run again after readASMFile has loaded new text.
     */
    public void assemble() throws AssemblyException, IOException {
        labels = new HashMap<>();
        assembly = new ArrayList<>();
        secondPass = false;
        tokenParser = new LC3TokenParser(asmFile.toString());
        process();
        secondPass = true;
        tokenParser = new LC3TokenParser(asmFile.toString());
        process();

        // The checks run only after both passes succeed, so in file mode the .hex and .obj files
        // are already written when a restriction fails. They read the raw source text and use the
        // labels recorded on pass one.
        if (restricted) {
            checkAssemblyRestrictions(new ByteArrayInputStream(asmFile.toString().getBytes()));
        }
    }

    /**
     * Returns the map the passes filled, not a copy.
     */
    public HashMap<String, Integer> getLabels() {
        return labels;
    }

    /**
     * The first element is the origin address, followed by one element per emitted word.
     */
    public ArrayList<Integer> getAssembly() {
        return assembly;
    }

    /**
     * This runs after a successful assembly, when process has already closed the writers, and from
     * the constructor's error path, when the second pass may have left them open. A failure on the
     * .obj stream is shown in a Swing dialog instead of being thrown.
     */
    public void closeOpenFiles() {
        if (tokenParser != null) {
            tokenParser.close();
        }
        if (hexFile != null) {
            hexFile.flush();
            hexFile.close();
        }
        if (objFile != null) {
            try {
                objFile.flush();
                objFile.close();
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(null, "IOExcpetion in closeOpenFiles!");
            }
        }
    }

    /**
     * Prints each line as a six-wide line number, a colon and the text, for example "     3: ADD
     * R1,R1,#1". A read error stops the printing without a message.
     */
    private static void printFile(File f) {
        int lineNumber = 0;
        if (f != null && f.exists()) {
            try {
                Scanner s = new Scanner(f);
                while (s.hasNextLine()) {
                    lineNumber++;
                    System.out.print(String.format("%6d: %s\n", lineNumber, s.nextLine()));
                }
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * lc and endFound are reset so that both passes count from the same origin. The addresses
     * recorded on pass one equal the addresses used on pass two only because every handler
     * advances lc the same way on both passes. Output writers are opened only for pass two and are
     * closed at its end.
     */
    private void process() throws AssemblyException, FileNotFoundException {
        lc = 0;
        endFound = false;
        if (secondPass) {
            openOutputWriters();
        }
        processOrigin();
        processInstructions();
        if (secondPass) {
            if (hexFile != null) {
                hexFile.close();
            }
            try {
                if (objFile != null) {
                    objFile.close();
                }
            } catch (IOException e) {
                stdError("Error writing OBJ file.", 0, "");
            }
        }
    }

    private void openOutputWriters() throws AssemblyException {
        if (writeFiles) {
            try {
                // The constructor guarantees the name ends in .asm, so this index is found. For
                // example, /tmp/prog.asm yields /tmp/prog.hex and /tmp/prog.obj.
                int index = inputFile.getAbsolutePath().lastIndexOf(".asm");
                String name = inputFile.getAbsolutePath().substring(0, index);
                hexFile = new PrintWriter(new File(String.format("%s.hex", name)));
                objFile = new DataOutputStream(new FileOutputStream(String.format("%s.obj", name)));
            } catch (FileNotFoundException e) {
                stdError("Cannot open output file for writing", 0, "");
            }
        }
    }

    /**
     * Consumes tokens until the parser returns an empty string. Because stdError always throws,
     * the first error ends the pass.
     */
    private void processInstructions() throws AssemblyException {
        boolean done = false;
        while (!done) {
            String token = tokenParser.next();
            if (token.length() == 0) {
                done = true;
                continue;
            }
            if (token.equalsIgnoreCase(".orig")) {
                stdError("Duplicate .orig found", tokenParser.getLineNumber(), "");
                continue;
            }
            if (endFound) {
                stdError("Code found after .end", tokenParser.getLineNumber(), token);
                continue;
            }
            // Keywords are tried first. An unmatched token is checked for misordered branch flags
            // or a stray comma, then for a label definition.
            if (!processKeyword(token)) {
                isBadBr(token);
                if (isGoodLabelName(token)) {
                    // Only pass one records labels. On pass two the same label is already present
                    // and is skipped, so it is not reported as a duplicate.
                    if (!secondPass) {
                        if (labels.containsKey(token)) {
                            stdError("Duplicate label", tokenParser.getLineNumber(), token);
                            continue;
                        }
                        // A label takes the current lc, which is the address of the next word.
                        // After ".ORIG x3000", "LOOP ADD R1,R1,#1" gives LOOP the value x3000,
                        // because ADD advances lc only when it is processed.
                        labels.put(token, lc);
                    }
                    continue;
                }
                stdError("Bad label or bad instruction", tokenParser.getLineNumber(), token);
            }
        }
    }

    /**
     * Valid branch names list their flags in n, z, p order and are handled by processKeyword, so
     * this runs only for other tokens. The list covers each misordering of two or three flags,
     * giving a specific message where "Bad label" would otherwise appear.
     */
    private void isBadBr(String token) throws AssemblyException {
        token = token.toLowerCase();
        if (token.equals("brnpz") || token.equals("brznp") || token.equals("brzpn")
                || token.equals("brpnz") || token.equals("brpzn") || token.equals("brpn")
                || token.equals("brpz") || token.equals("brzn")) {
            stdError("Branch NZP order error", tokenParser.getLineNumber(), token);
        }
        if (token.equals(",")) {
            stdError("Misplaced comma", tokenParser.getLineNumber(), token);
        }
    }

    /**
     * Each case advances lc by the number of words it emits before encoding and returns true;
     * .blkw and .stringz advance lc per word inside their handlers. False is returned only for a
     * token that is not a mnemonic or directive. Trap aliases emit the same word as the matching
     * TRAP, for example HALT and TRAP x25 both give F025.
     */
    private boolean processKeyword(String token) throws AssemblyException {
        boolean result = false;
        switch (token.toLowerCase()) {
            case "add":
                lc++;
                result = processAddAnd(1);
                break;
            case "and":
                lc++;
                result = processAddAnd(5);
                break;
            case "jsr":
                lc++;
                result = processJsr();
                break;
            case "jsrr":
                lc++;
                result = processJmpJsrr(4);
                break;
            case "jmp":
                lc++;
                result = processJmpJsrr(12);
                break;
            case "ret":
                lc++;
                // C1C0 is the JMP encoding with R7 as the base register.
                asout("C1C0");
                result = true;
                break;
            case "rti":
                lc++;
                asout("8000");
                result = true;
                break;
            case "ld":
                lc++;
                result = processRegOs9(2);
                break;
            case "ldi":
                lc++;
                result = processRegOs9(10);
                break;
            case "ldr":
                lc++;
                result = processLdrStr(6);
                break;
            case "lea":
                lc++;
                result = processRegOs9(14);
                break;
            case "not":
                lc++;
                result = processNot();
                break;
            case "st":
                lc++;
                result = processRegOs9(3);
                break;
            case "sti":
                lc++;
                result = processRegOs9(11);
                break;
            case "str":
                lc++;
                result = processLdrStr(7);
                break;
            case "trap":
                lc++;
                result = processTrap();
                break;
            case ".fill":
                lc++;
                result = processFill();
                break;
            case ".blkw":
                //lc is updated within processBlkw
                result = processBlkw();
                break;
            case ".stringz":
                //lc is updated within processStringz
                result = processStringz();
                break;
            case ".end":
                lc++;
                endFound = true;
                result = true;
                break;
            case "getc":
                lc++;
                asout("F020");
                result = true;
                break;
            case "out":
                lc++;
                asout("F021");
                result = true;
                break;
            case "puts":
                lc++;
                asout("F022");
                result = true;
                break;
            case "in":
                lc++;
                asout("F023");
                result = true;
                break;
            case "putsp":
                lc++;
                asout("F024");
                result = true;
                break;
            case "halt":
                lc++;
                asout("F025");
                result = true;
                break;
            case "neg":
                // NEG emits three words.
                lc += 3;
                result = processNeg();
                break;
            case "mov":
                lc++;
                result = processMov();
                break;
            case "clr":
                lc++;
                result = processClr();
                break;
            case "br":
            case "brn":
            case "brz":
            case "brp":
            case "brnz":
            case "brnp":
            case "brzp":
            case "brnzp":
                lc++;
                result = processBr(token);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * hex must be a hexadecimal string that fits 16 bits. It is written as one line to the .hex
     * file and as two big-endian bytes to the .obj file, so "127F" becomes 0x12 then 0x7F. On pass
     * one nothing is stored, so handlers can call this freely while only counting.
     */
    private void asout(String hex) throws AssemblyException {
        if (writeFiles && secondPass) {
            if (hexFile != null && objFile != null) {
                try {
                    hexFile.println(hex);
                    int x = Integer.parseInt(hex, 16);
                    objFile.writeByte((x >> 8) & 0xff);
                    objFile.writeByte(x & 0xff);
                } catch (IOException e) {
                    stdError("Error writing OBJ file.", 0, "");
                    System.exit(1);
                }
            }
        }
        if (secondPass) {
            // The word is stored on pass two even when writeFiles is false.
            assembly.add(Integer.parseInt(hex, 16));
        }
    }

    /**
     * Reads five tokens in order: destination register, comma, first source register, comma, and a
     * register or immediate.
     */
    private boolean processAddAnd(int opcode) throws AssemblyException {
        String reg1 = tokenParser.next();
        String comma1 = tokenParser.next();
        String reg2 = tokenParser.next();
        String comma2 = tokenParser.next();
        String third = tokenParser.next();
        return printAddAnd(opcode, reg1, comma1, reg2, comma2, third);
    }

    /**
     * Builds the word as opcode (4 bits), DR (3), SR1 (3), then either 000 plus SR2 or a 1 flag
     * plus imm5. NEG, MOV and CLR also call this with made-up operands such as "," and "#0".
     */
    private boolean printAddAnd(int opcode, String reg1, String comma1, String reg2, String comma2, String third) throws AssemblyException {
        if (!reg1.toLowerCase().matches("^r[0-7]$")) {
            stdError("Invalid first register specified", tokenParser.getLineNumber(), reg1);
        }
        if (!reg2.toLowerCase().matches("^r[0-7]$")) {
            stdError("Invalid second register specified", tokenParser.getLineNumber(), reg2);
        }

        if (!comma1.equals(",") || !comma2.equals(",")) {
            stdError("Missing or incorrectly placed commas", tokenParser.getLineNumber(), "");
        }

        // This parse is reached only for registers matching r0 to r7, since stdError never
        // returns.
        int r1 = Integer.parseInt(reg1.substring(1));
        int r2 = Integer.parseInt(reg2.substring(1));
        int inst = opcode;
        inst <<= 3;
        inst += r1;
        inst <<= 3;
        inst += r2;

        if (third.toLowerCase().matches("^r[0-7]$")) {
            int r3 = Integer.parseInt(third.substring(1));
            //extra space for 0
            inst <<= 6;
            inst += r3;

            asout(String.format("%04X", inst));
        } else {
            try {
                int value = getNumberValue(third);
                // imm5 covers -16 to 15, and masking with 0x1f keeps its two's complement bits.
                // ADD R1,R1,#-1 traces as 73, then 147 after the flag, then 4704 plus 31, which is
                // 0x127F.
                if (value < -16 || value > 15) {
                    stdError("Immediate value exceeds 5-bit 2s complement", tokenParser.getLineNumber(), third);
                }

                //add a one
                inst <<= 1;
                inst++;
                inst <<= 5;
                inst += value & 0x1f;
                asout(String.format("%04X", inst));
            } catch (NumberFormatException nfe) {
                stdError("Third argument must be register or immediate value", tokenParser.getLineNumber(), third);
            }
        }
        return true;
    }

    private void printAddAndImm(int opcode, int r1, int r2, String imm) throws AssemblyException {
//        01 R0R1R2 1 IMM5
    }

    /**
     * LDR is opcode 6 and STR is opcode 7; the offset is limited to -32..31 and masked to 6 bits.
     * LDR R0,R2,#-1 gives ((6<<3 plus 0)<<3 plus 2)<<6 plus 63, which is 0x60BF.
     */
    private boolean processLdrStr(int opcode) throws AssemblyException {
//        0110/0111
//        R0R1R2
//        offset6
        String reg1 = tokenParser.next();
        String comma1 = tokenParser.next();
        String reg2 = tokenParser.next();
        String comma2 = tokenParser.next();
        String offset = tokenParser.next();

        if (!reg1.toLowerCase().matches("^r[0-7]$")) {
            stdError("Invalid first register specified", tokenParser.getLineNumber(), reg1);
        }
        if (!reg2.toLowerCase().matches("^r[0-7]$")) {
            stdError("Invalid second register specified", tokenParser.getLineNumber(), reg2);
        }

        if (!comma1.equals(",") || !comma2.equals(",")) {
            stdError("Missing or incorrectly placed commas", tokenParser.getLineNumber(), "");
        }

        int r1 = Integer.parseInt(reg1.substring(1));
        int r2 = Integer.parseInt(reg2.substring(1));
        int inst = opcode;
        inst <<= 3;
        inst += r1;
        inst <<= 3;
        inst += r2;

        try {
            int os = getNumberValue(offset);
            if (os < -32 || os > 31) {
                stdError("Offset out of range for 6 bits", tokenParser.getLineNumber(), "");
            }
            inst <<= 6;
            inst += os & 0x3f;
            asout(String.format("%04X", inst));
        } catch (NumberFormatException nfe) {
            stdError("Invalid offset value", tokenParser.getLineNumber(), offset);
        }
        return true;
    }

    private boolean processNot() throws AssemblyException {
        String reg1 = tokenParser.next();
        String comma1 = tokenParser.next();
        String reg2 = tokenParser.next();
        return printNot(reg1, comma1, reg2);
    }

    /**
     * reg1 fills bits 11 to 9 and reg2 bits 8 to 6, and the low six bits are all ones. NOT R1,R2
     * gives 0x92BF.
     */
    private boolean printNot(String reg1, String comma1, String reg2) throws AssemblyException {
        //1001 R0R1R2 111111
        if (!reg1.toLowerCase().matches("^r[0-7]$")) {
            stdError("Invalid source register specified", tokenParser.getLineNumber(), reg1);
        }
        if (!reg2.toLowerCase().matches("^r[0-7]$")) {
            stdError("Invalid destination register specified", tokenParser.getLineNumber(), reg2);
        }

        if (!comma1.equals(",")) {
            stdError("Missing or incorrectly placed comma", tokenParser.getLineNumber(), "");
        }

        int r1 = Integer.parseInt(reg1.substring(1));
        int r2 = Integer.parseInt(reg2.substring(1));
        int inst = 9;
        inst <<= 3;
        inst += r1;
        inst <<= 3;
        inst += r2;
        inst <<= 6;
        inst += 63;

        asout(String.format("%04X", inst));
        return true;
    }

    /**
     * Leaves reg1 holding the two's complement negation of reg2, as ADD reg1,reg2,#0, then NOT
     * reg1,reg2, then ADD reg1,reg1,#1. NEG R1,R2 emits 0x12A0, 0x92BF and 0x1261. The helpers
     * always return true, so the && chain emits all three words, which matches the lc += 3 in
     * processKeyword.
     */
    private boolean processNeg() throws AssemblyException {
        //pseudo instruction: two's complement negation
        String reg1 = tokenParser.next();
        String comma1 = tokenParser.next();
        String reg2 = tokenParser.next();
        if (!reg1.toLowerCase().matches("^r[0-7]$")) {
            stdError("Invalid source register specified", tokenParser.getLineNumber(), reg1);
        }
        if (!reg2.toLowerCase().matches("^r[0-7]$")) {
            stdError("Invalid destination register specified", tokenParser.getLineNumber(), reg2);
        }

        if (!comma1.equals(",")) {
            stdError("Missing or incorrectly placed comma", tokenParser.getLineNumber(), "");
        }
        //copy r2 to r1
        //not r2 into r1
        //add 1 to r1
        return printAddAnd(1, reg1, comma1, reg2, ",", "#0")
                && printNot(reg1, comma1, reg2)
                && printAddAnd(1, reg1, comma1, reg1, ",", "#1");
    }

    /**
     * Encodes ADD reg1,reg2,#0, which copies reg2 into reg1.
     */
    private boolean processMov() throws AssemblyException {
        //pseudo add r1,r2,#0
        String reg1 = tokenParser.next();
        String comma1 = tokenParser.next();
        String reg2 = tokenParser.next();
        if (!reg1.toLowerCase().matches("^r[0-7]$")) {
            stdError("Invalid source register specified", tokenParser.getLineNumber(), reg1);
        }
        if (!reg2.toLowerCase().matches("^r[0-7]$")) {
            stdError("Invalid destination register specified", tokenParser.getLineNumber(), reg2);
        }

        if (!comma1.equals(",")) {
            stdError("Missing or incorrectly placed comma", tokenParser.getLineNumber(), "");
        }
        return printAddAnd(1, reg1, comma1, reg2, ",", "#0");
    }

    /**
     * Encodes AND r,r,#0, which zeroes the register. CLR R3 gives 0x56E0.
     */
    private boolean processClr() throws AssemblyException {
        //pseudo and r,r,#0
        String reg1 = tokenParser.next();
        if (!reg1.toLowerCase().matches("^r[0-7]$")) {
            stdError("Invalid source register specified", tokenParser.getLineNumber(), reg1);
        }
        return printAddAnd(5, reg1, ",", reg1, ",", "#0");
    }

    /**
     * The word is 0xF000 plus a vector from 0 to 255. TRAP x25 gives F025, the same word that HALT
     * emits.
     */
    private boolean processTrap() throws AssemblyException {
//        1111 0000 vect8
        String vector = tokenParser.next();
        try {
            int vect = getNumberValue(vector);
            if (vect < 0) {
                stdError("Trap vector cannot be negative", tokenParser.getLineNumber(), vector);
            }
            if (vect > 255) {
                stdError("Trap vector too large for 8 bits", tokenParser.getLineNumber(), vector);
            }
            int inst = 15;
            inst <<= 12;
            inst += vect;
            asout(String.format("%04X", inst));
        } catch (NumberFormatException nfe) {
            stdError("Invalid trap vector", tokenParser.getLineNumber(), vector);
        }
        return true;
    }

    /**
     * Builds the hex text directly: the opcode digit (2, 3, 10, 11 or 14 are each one hex digit),
     * then a digit holding the register in bits 3..1 and the offset's sign as bit 0, then the low
     * byte of the offset. "%02X" prints a negative int as eight digits, so only the last two are
     * kept. LD R2 with offset -3 gives "2", then 4 plus 1, which is "5", then "FD", making 25FD.
     */
    private boolean processRegOs9(int opcode) throws AssemblyException {
//        LD/ST 0010/0011 R0 PCOffset9
        String register = tokenParser.next();
        String comma = tokenParser.next();
        String pcos = tokenParser.next();
        if (!register.toLowerCase().matches("^r[0-7]$")) {
            stdError("Invalid register specified", tokenParser.getLineNumber(), register);
        }
        if (!comma.equals(",")) {
            stdError("Invalid instruction format", tokenParser.getLineNumber(), "");
        }
        int reg = Integer.parseInt(register.substring(1)) * 2;

        //determine PCoffset value
        int value = getPCOffsetValue(pcos, 9);
        //sign bit of the 9-bit offset goes into the low bit of the register nibble
        if (value < 0) {
            reg++;
        }

        String hex = String.format("%02X", value);
        asout(String.format("%X%X%s", opcode, reg, hex.substring(hex.length() - 2)));
        return true;
    }

    /**
     * JSR sets bit 11, so the base word is 0x4800 and the 11-bit offset is masked in. A target two
     * words back gives -2 and 0x4FFE.
     */
    private boolean processJsr() throws AssemblyException {
//        01001PCOffset11
        String pcos = tokenParser.next();
        int value = getPCOffsetValue(pcos, 11);
        int inst = 9;
        inst <<= 11;
        inst += value & 0x7ff;
        asout(String.format("%04X", inst));
        return true;
    }

    /**
     * Places the base register in bits 8 to 6 and leaves every other low bit zero. JMP R7 gives
     * 0xC1C0, the same word as RET, and JSRR R3 gives 0x40C0.
     */
    private boolean processJmpJsrr(int opcode) throws AssemblyException {
        String reg = tokenParser.next();
        if (!reg.toLowerCase().matches("^r[0-7]$")) {
            stdError("Invalid base register specified", tokenParser.getLineNumber(), reg);
        }
        int base = Integer.parseInt(reg.substring(1));

        int inst = opcode;
        inst <<= 6;
        inst += base;
        inst <<= 6;
        asout(String.format("%04X", inst));
        return true;
    }

    /**
     * Accepts three forms: a quoted character such as 'A', which gives 0041; a number masked to 16
     * bits, so #-1 gives FFFF; or a label, which gives its absolute address rather than an offset.
     */
    private boolean processFill() throws AssemblyException {
        String token = tokenParser.next();
        int value = 0;
        try {
            if (token.charAt(0) == '\'' && token.charAt(2) == '\'') {
                value = token.charAt(1) & 0xff;
            } else {
                value = getNumberValue(token) & 0xffff;
            }
            asout(String.format("%04X", value));
        } catch (NumberFormatException nfe) {
            if (isGoodLabelName(token)) {
                if (labels.containsKey(token)) {
                    asout(String.format("%04X", labels.get(token)));
                } else {
                    // On pass one a forward label emits nothing. The caller has already advanced
                    // lc, so the address count is unchanged.
                    if (secondPass) {
                        stdError("Label not found", tokenParser.getLineNumber(), token);
                    }
                }
            } else {
                stdError("Invalid label", tokenParser.getLineNumber(), token);
            }
        }
        return true;
    }

    /**
     * Emits N zero words and advances lc once per word, so a label after the block lands past it.
     * #0 emits nothing.
     */
    private boolean processBlkw() throws AssemblyException {
        String token = tokenParser.next();
        int value = 0;
        try {
            value = getNumberValue(token);
            if (value < 0) {
                stdError("Invalid .blkw specifier", tokenParser.getLineNumber(), token);
            }
            for (int i = 0; i < value; i++) {
                lc++;
                asout("0000");
            }
        } catch (NumberFormatException nfe) {
            stdError("Invalid .blkw specifier", tokenParser.getLineNumber(), token);
        }
        return true;
    }

    /**
     * The token arrives with its quotes. Each plain character or backslash pair becomes one word,
     * followed by a terminating 0000. For example, "hi\n" emits 0068, 0069, 000A and 0000 and
     * advances lc by 4. The i++ in each escape branch skips the escaped character, so lc still
     * rises once per word.
     */
    private boolean processStringz() throws AssemblyException {
        String token = tokenParser.next();
        if (!token.startsWith("\"") || !token.endsWith("\"")) {
            stdError("Quotes missing on string literal", tokenParser.getLineNumber(), "");
        }
        //skip quotes and process string with C escape character codes
        for (int i = 1; i < token.length() - 1; i++) {
            lc++;
            if (token.charAt(i) == '\\') {
                //take next char as is or C escape char
                if (token.charAt(i + 1) == 'n') {
                    asout(String.format("%04X", 10));
                    i++;
                } else if (token.charAt(i + 1) == 't') {
                    asout(String.format("%04X", 9));
                    i++;
                } else if (token.charAt(i + 1) == 'r') {
                    asout(String.format("%04X", 13));
                    i++;
                } else if (token.charAt(i + 1) == '\"') {
                    asout(String.format("%04X", 34));
                    i++;
                } else if (token.charAt(i + 1) == '\\') {
                    asout(String.format("%04X", 92));
                    i++;
                } else if (token.charAt(i + 1) == '0') {
                    asout(String.format("%04X", 0));
                    i++;
                } else if (token.charAt(i + 1) == 'b') {
                    asout(String.format("%04X", 8));
                    i++;
                } else if (token.charAt(i + 1) == 'f') {
                    asout(String.format("%04X", 12));
                    i++;
                } else if (token.charAt(i + 1) == 'v') {
                    asout(String.format("%04X", 11));
                    i++;
                } else {
                    // Any other escape emits the following character itself, so \q gives 0071.
                    asout(String.format("%04X", (int) token.charAt(i + 1)));
                    i++;
                }
            } else {
                asout(String.format("%04X", (int) token.charAt(i)));
            }
        }
        lc++;
        asout("0000");
        return true;
    }

    /**
     * The range is -2^(bits-1) to 2^(bits-1)-1, which is -256..255 for 9 bits and -1024..1023 for
     * 11. A number is used as the offset as it stands; a label gives its address minus lc. On pass
     * one an unknown label yields 0 and the range check is skipped, because forward labels are not
     * recorded yet.
     */
    private int getPCOffsetValue(String token, int bits) throws AssemblyException {
        int value = 0;
        int high = (int) Math.pow(2, bits - 1) - 1;
        int low = -(int) Math.pow(2, bits - 1);
        try {
            value = getNumberValue(token);
        } catch (NumberFormatException nfe) {
            if (isGoodLabelName(token)) {
                if (labels.containsKey(token)) {
                    //lc already points past the current instruction
                    value = labels.get(token) - lc;
                } else {
                    if (secondPass) {
                        stdError("Label not found", tokenParser.getLineNumber(), token);
                    }
                }
            } else {
                stdError("Invalid PCOffset specified", tokenParser.getLineNumber(), token);
            }
        }
        if (secondPass && (value < low || value > high)) {
            stdError(String.format("PCOffset out of range for %d bits", bits), tokenParser.getLineNumber(), token);
        }
        return value;
    }

    /**
     * Builds the hex text as "0", then a digit with n=8, z=4 and p=2 plus the sign bit of the
     * offset as 1, then the offset's low byte. BRz with offset -6 gives 4 plus 1, which is "5",
     * then "FA", making 05FA. A plain BR sets all three flags as 14, so BR with offset 2 gives
     * 0E02.
     */
    private boolean processBr(String br) throws AssemblyException {
        String token = tokenParser.next();
        int value = getPCOffsetValue(token, 9);
        int temp = 0;
        br = br.toLowerCase();
        StringBuilder inst = new StringBuilder();
        inst.append("0");
        if (br.contains("n")) {
            temp += 8;
        }
        if (br.contains("z")) {
            temp += 4;
        }
        if (br.contains("p")) {
            temp += 2;
        }
        if (!br.contains("n") && !br.contains("z") && !br.contains("p")) {
            temp = 14;
        }
        if (value < 0) {
            temp++;
        }
        inst.append(String.format("%X", temp));
        String hexValue = String.format("%02X", value);
        inst.append(hexValue.substring(hexValue.length() - 2));
        asout(inst.toString());
        return true;
    }

    /**
     * A label starts with a letter or underscore and goes on with letters, digits or underscores,
     * in any case, and must not be a mnemonic. The token must be non-empty, because charAt(0) is
     * read; processInstructions stops on an empty token before calling this.
     */
    private boolean isGoodLabelName(String token) {
        String t = token.toLowerCase();
        if ((t.charAt(0) >= 'a' && t.charAt(0) <= 'z') || t.charAt(0) == '_') {
            for (int i = 1; i < t.length(); i++) {
                char c = t.charAt(i);
                if (c != '_' && (c < 'a' || c > 'z') && (c < '0' || c > '9')) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return !isKeyword(token);
    }

    /**
     * Lists the same names that processKeyword handles, so no mnemonic can be defined as a label.
     * .orig is not needed here, since no label can start with a dot.
     */
    private boolean isKeyword(String token) {
        switch (token.toLowerCase()) {
            case "add":
            case "and":
            case "jsr":
            case "jsrr":
            case "jmp":
            case "ret":
            case "rti":
            case "ld":
            case "ldi":
            case "ldr":
            case "lea":
            case "not":
            case "st":
            case "sti":
            case "str":
            case "trap":
            case ".fill":
            case ".blkw":
            case ".stringz":
            case ".end":
            case "getc":
            case "out":
            case "puts":
            case "in":
            case "putsp":
            case "halt":
            case "neg":
            case "mov":
            case "clr":
            case "br":
            case "brn":
            case "brz":
            case "brp":
            case "brnz":
            case "brnp":
            case "brzp":
            case "brnzp":
                return true;
            default:
                return false;
        }
    }

    private void processOrigin() throws AssemblyException {
        String token = tokenParser.next();
        if (!token.toLowerCase().equals(".orig")) {
            stdError("Assembly file must start with .orig directive", 0, "");
        }
        token = tokenParser.next();
        try {
            lc = getNumberValue(token);
            asout(String.format("%04X", lc));
        } catch (NumberFormatException nfe) {
            stdError("Bad .orig address", 0, "");
        }
    }

    /**
     * Accepts x, -x, 0x and -0x for hexadecimal, # for decimal, and plain decimal, in any case.
     * For example, "x30" gives 48, "-X10" gives -16 and "#-5" gives -5. Callers treat
     * NumberFormatException as meaning the token is a label, so a token such as xAB is read as the
     * number 171 before any label lookup.
     */
    private int getNumberValue(String token) throws NumberFormatException {
        int value = 0;
        String t = token.toLowerCase();
        if (t.startsWith("x")) {
            value = Integer.parseInt(t.substring(1), 16);
        } else if (t.startsWith("-x")) {
            value = -Integer.parseInt(t.substring(2), 16);
        } else if (t.startsWith("0x")) {
            value = Integer.parseInt(t.substring(2), 16);
        } else if (t.startsWith("-0x")) {
            value = -Integer.parseInt(t.substring(3), 16);
        } else if (t.startsWith("#")) {
            value = Integer.parseInt(t.substring(1));
        } else {
            value = Integer.parseInt(t);
        }
        return value;
    }

    public int readZStrLen(String line) {
        int start = line.indexOf("\"");
        int end = line.lastIndexOf("\"");
        return end - start;
    }

    /**
     * Needs assemble to have run on an instance built from a file. The lines are sorted as whole
     * strings, and each begins with "//\t" and the name padded to 24 columns, so the order is by
     * label name in case-sensitive character order. Each line already ends in "\n".
     */
    public void writeSymbolTable() throws AssemblyException {
        try {
            int index = inputFile.getAbsolutePath().lastIndexOf(".asm");
            String name = inputFile.getAbsolutePath().substring(0, index);
            PrintWriter symFile = new PrintWriter(new File(String.format("%s.sym", name)));
            ArrayList<String> printLabels = new ArrayList<>();
            //sort labels for sym file
            for (String s : labels.keySet()) {
                printLabels.add(String.format("//\t%-24s%04X\n", s, labels.getOrDefault(s, 0)));
            }
            Collections.sort(printLabels);
            symFile.println("//Symbol Name\t\tPage Address");
            symFile.println("//----------------\t------------");
            for (String s : printLabels) {
                symFile.printf(s);
            }
            symFile.close();
        } catch (IOException e) {
            stdError("Can't create SYM file.", 0, "");
        }
    }

    public int parseStringInt(String n) throws NumberFormatException {
        if (n.startsWith("0x")) {
            return Integer.parseInt(n.substring(2), 16);
        } else if (n.startsWith("x")) {
            return Integer.parseInt(n.substring(1), 16);
        } else {
            return Integer.parseInt(n);
        }
    }

    /**
     * Never returns normally. The message has the form "12:Duplicate label:LOOP", so code after a
     * failed check in a caller never runs.
     */
    private void stdError(String msg, int lineNumber, String token) throws AssemblyException {
        StringBuilder err = new StringBuilder();
        err.append(lineNumber);
        err.append(":");
        err.append(msg);
        err.append(":");
        err.append(token);
        throw new AssemblyException(err.toString());
    }

    private void checkAssemblyRestrictions() throws AssemblyException {
        try {
            InputStream is = openInputStream(inputFile);
            String asm = getLC3ASMFileNoComment(is);
            checkOffsetExists(asm);
            checkDisallowedInstructions(asm);
            checkBranchToFill(asm, getLabels());
        } catch (IOException e) {
            throw new AssemblyException("-1:Unable to open file while checking restrictions");
        }
    }

    /**
     * The checks run in a fixed order and the first failure throws. Their messages use -1 as the
     * line number, because the regexes work on the whole text.
     */
    private void checkAssemblyRestrictions(InputStream inputStream) throws AssemblyException {
        try {
            String asm = getLC3ASMFileNoComment(inputStream);
            checkOffsetExists(asm);
            checkDisallowedInstructions(asm);
            checkBranchToFill(asm, getLabels());
        } catch (IOException e) {
            throw new AssemblyException("-1:Unable to open file while checking restrictions");
        }
    }

    /**
     * Cuts each line at its first semicolon, so "ADD R1,R1,#1 ; inc" becomes "ADD R1,R1,#1 ". Line
     * breaks are kept, so the ^ anchors in the later multiline patterns still match at line
     * starts.
     */
    private String getLC3ASMFileNoComment(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        Scanner s = new Scanner(is);
        while (s.hasNextLine()) {
            String line = s.nextLine();
            if (line.contains(";"))
            {
                line = line.replaceAll("^([^;]*+).*$", "$1");
            }
            sb.append(line);
            sb.append("\n");
        }
        s.close();
        return sb.toString();
    }

    private void checkOffsetExists(String asm) throws AssemblyException {
        checkBranchOffsetExists(asm);
        checkLoadOffsetExists(asm);
        checkJSROffsetExists(asm);
    }

    /**
     * The (?ims) flags make the match case-insensitive, let ^ match at line starts and let . span
     * newlines. matches needs the whole text, so the outer .*? and .* absorb the rest and group 1
     * holds the first offending text; replaceAll reduces the text to that group for the message.
     * "BRz #-3", "br 5" and "BRNZP +2" are rejected, while a label operand is not, since it cannot
     * start with a digit, sign or #.
     */
    private void checkBranchOffsetExists(String asm) throws AssemblyException {
        String search = "(?ims).*?(BRN??Z??P??\\s+?#??\\s*?[+-]??[0-9]+?).*";
        String errorToken = asm.replaceAll(search, "$1");
        if (asm.matches(search)) {
            throw new AssemblyException("-1:You are not allowed to use an offset with the branch instructions. Use labels instead:" + errorToken);
        }
    }

    private void checkJSROffsetExists(String asm) throws AssemblyException {
        // JSRR is not caught here, because JSR must be followed directly by whitespace.
        String search = "(?ims).*?(JSR\\s+?#??\\s*?[+-]??[0-9]+?).*";
        String errorToken = asm.replaceAll(search, "$1");
        if (asm.matches(search)) {
            throw new AssemblyException("-1:You are not allowed to use an offset with the JSR instruction. Use labels instead:" + errorToken);
        }
    }

    private void checkLoadOffsetExists(String asm) throws AssemblyException {
        // Catches "LD Rn, offset" only. LDR, LDI and LEA do not match, because whitespace must
        // follow LD directly.
        String search = "(?ims).*?(LD\\s+?R[0-9]\\s*?,\\s*?#??\\s*?[+-]??[0-9]+?).*";
        String errorToken = asm.replaceAll(search, "$1");
        if (asm.matches(search)) {
            throw new AssemblyException("-1:You are not allowed to use an offset with the load instruction. Use labels instead:" + errorToken);
        }
    }

    /**
     * A mnemonic counts only with whitespace on both sides, and only the first one found is
     * reported, in the order LDI, STI, JSRR, JMP, RTI. RET is not checked, even though it emits
     * the JMP R7 word.
     */
    private void checkDisallowedInstructions(String asm) throws AssemblyException {
        if (asm.matches("(?ims).*\\sLDI\\s.*")) {
            throw new AssemblyException("-1:You are not allowed to use LDI.");
        } else if (asm.matches("(?ims).*\\sSTI\\s.*")) {
            throw new AssemblyException("-1:You are not allowed to use STI.");
        } else if (asm.matches("(?ims).*\\sJSRR\\s.*")) {
            throw new AssemblyException("-1:You are not allowed to use JSRR.");
        } else if (asm.matches("(?ims).*\\sJMP\\s.*")) {
            throw new AssemblyException("-1:You are not allowed to use JMP.");
        } else if (asm.matches("(?ims).*\\sRTI\\s.*")) {
            throw new AssemblyException("-1:You are not allowed to use RTI.");
        }
    }

    private void checkBranchToFill(String asm, HashMap<String, Integer> labels) throws AssemblyException {
        ArrayList<String> fills = getFillLabels(asm, labels);
        for (String label : fills) {
            // The word boundary after the label name keeps a longer label from matching.
            String search = "(?ims).*?(BRN??Z??P??\\s+?" + label + "\\b).*";
            String errorToken = asm.replaceAll(search, "$1");
            if (asm.matches(search)) {
                throw new AssemblyException("-1:Do not branch to a label created using .fill:" + errorToken);
            }
        }
    }

    /**
     * Returns every label whose line defines it with .fill, plus any label at the same address.
     */
    private ArrayList<String> getFillLabels(String asm, HashMap<String, Integer> labels) {
        ArrayList<String> fills = new ArrayList<>();
        ArrayList<String> noFill = new ArrayList<>();
        String search = "";
        for (String label : labels.keySet()) {
            // A label counts as a .fill label when it starts a line and .fill follows it after
            // whitespace, so a label used as an operand or ending a longer name does not count.
            search = "(?ims).*?^\\s*" + label + "(\\s+?.fill).*";
            if (asm.matches(search)) {
                fills.add(label);
            } else {
                noFill.add(label);
            }
        }
        // Adds aliases: a label standing alone on one line and a .fill label on the next share one
        // lc value. With "A" on one line and "B .FILL #3" on the next, B is found by the regex and
        // A is added here.
        for (String label1 : noFill) {
            for (String label2 : fills) {
                if (!label1.equals(label2)) {
                    if (labels.get(label1).equals(labels.get(label2))) {
                        fills.add(label1);
                        // The break is needed because fills is the list being iterated; calling
                        // next on its iterator after the add would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
            }
        }
        return fills;
    }

    public InputStream openInputStream(File f) {
        InputStream is = null;
        try {
            is = new FileInputStream(f);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        }
        return is;
    }

}
