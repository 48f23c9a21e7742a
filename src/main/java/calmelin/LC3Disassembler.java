package calmelin;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

/**
 * The LC3Disassembler class converts LC-3 content expressed in hexadecimal
 * numbers to LC-3 assembly language.
 */
public class LC3Disassembler {

    public static final int BITS11 = 0b0000011111111111;

    public static final int BITS9 = 0b0000000111111111;

    public static final int BITS6 = 0B00000000111111;

    public static final int BITS5 = 0b0000000000011111;

    /**
     * Holds the file's lines in order. Index 0 is the start address and the rest are instruction
     * words.
     */
    private ArrayList<String> hexValues;
    /**
     * Maps an absolute address to its generated label name.
     */
    private HashMap<Integer, String> labelValues;

    private int labelNumber = 0;

    /**
     * Reads the input file and disassembles the contents to LC-3 code in assembly language.
     *
     * @param  f  the file to read
     */
    public LC3Disassembler(File f) {
    	hexValues = new ArrayList<>();
    	labelValues = new HashMap<>();
    	int instruction;
    	
        if(readHexFile(f)) {
        	// Labels must all be known before printing, because a branch can target an address
        	// that comes later in the file.
        	findLabels();
        	// The first line is the load address. An empty file, a blank line or a non-hex line
        	// throws here or in the loop.
        	int pc = Integer.parseInt(hexValues.get(0), 16);
        	int count = 0;
        	
        	System.out.println("\t\t.orig x" + hexValues.get(0));
        	
        	// loops through the hex values following the start address
        	// executes a case depending on the first hex digit of each value
        	for(int i = 1; i < hexValues.size(); i++) {
        		String hex = hexValues.get(i);
        		instruction = Integer.parseInt(hex, 16);
        		pc++;
        		count++;
        		// The pc has already been advanced past this word, so the label lookup uses pc -
        		// 1, the address of the instruction being printed. The label is printed with no
        		// newline, so the instruction follows it on the same line.
        		printLabel( pc );
        		
        		// Dispatches on the first hex digit. This assumes every line is exactly four
        		// digits, so that this digit is the opcode nibble. Lowercase digits are uppercased
        		// when read, so the 'A' to 'F' cases still match.
        		switch(hex.charAt(0)) {
        			case '0':
        				printBr( instruction, pc );
        				break;
        				
        			case '1':
        				printAdd( instruction );
        				break;
        				
        			case '2': 
        				printLd( instruction, pc );
        				break;
        				
        			case '3':
        				printSt( instruction, pc );
        				break;
        				
        			case '4':
        				printJsrJsrr( instruction, pc );
        				break;
        				
        			case '5':
        				printAnd( instruction );
        				break;
        				
        			case '6':
        				printLdr( instruction );
        				break;
        				
        			case '7':
        				printStr( instruction );
        				break;
        				
        			case '8':
        				printRti( instruction );
        				break;
        				
        			case '9':
        				printNot( instruction );
        				break;
        				
        			case 'A':
        				printLdi( instruction, pc);
        				break;
        				
        			case 'B':
        				printSti(instruction, pc);
        				break;
        				
        			case 'C':
        				printJmpRet(instruction);
        				break;
        				
        			case 'D':
        				// Opcode 1101 is unused, so the word is data.
        				System.out.printf("\t\t.FILL\tx%04X\n", instruction);
        				break;
        				
        			case 'E':
        				printLea( instruction, pc );
        				break;
        				
        			case 'F':
        				printTrap( instruction );
        				break;
        		}
        	}
        	
        	System.out.println();
        	
        }
        else {
        	System.out.println("Cannot find file:" + f);
        }
    }

    private void printLabel( int pc) {
    	
    	if(labelValues.containsKey(pc - 1) ) {
    		System.out.print(labelValues.get(pc - 1));
    	}
    }
    
    /**
     * Prints the string associated with the ADD opcode for the LC-3.
     * 
     * @param instruction Instruction to convert to LC-3 assembly language.
     */
    void printAdd( int instruction ) {
    	int dr = instruction >> 9 & 0x07;
    	int sr = instruction >> 6 & 0x07;
    	int imm;
    	
    	System.out.printf("\t\tADD\tR%d, R%d, ", dr, sr);
    	
    	// Bit 5 set selects the 5-bit immediate form; otherwise the second source register is in
    	// bits 2 to 0.
    	if( (instruction & 0x020) > 0 ) {
    		imm = getImm( instruction, BITS5 );
    		
    		System.out.printf("#%d\n", imm);
    	}
    	else {
    		sr = instruction & 0x007;
    		
    		System.out.printf("R%d\n", sr);
    	}
    }

    /**
     * Prints the string associated with the BR opcode for the LC-3.
     *
     * @param instruction Instruction to convert to LC-3 assembly language.
     */
    private void printBr(int instruction, int pc) {
    	
    	// Bits 11, 10 and 9 are the n, z and p flags. With all three clear the word never
    	// branches, so it is printed as data; a bare BR would assemble as BRNZP.
    	if( (instruction & 0b111000000000) == 0) {
    		System.out.printf("\t\t.FILL\tx%04X\n", instruction);
    		return;
    	}
    	
    	System.out.print("\t\tBR");
    	
        if( (instruction & 0b100000000000) > 0) {
        	System.out.print("N");
        }
        if( (instruction & 0b010000000000) > 0) {
        	System.out.print("Z");
        }
        if( (instruction & 0b001000000000) > 0) {
        	System.out.print("P");
        }
        
        // The target is the incremented PC plus the 9-bit offset. For example, pc x3001 with
        // offset -1 gives x3000.
        int imm = getImm( instruction, BITS9 );
        
        System.out.print("\t");
        
        if (labelValues.containsKey(imm + pc)) {
        	System.out.println(labelValues.get(imm + pc));
        }
        
        else {
        	System.out.printf("x%04X\n", imm + pc);
        }
    }

    /**
     * Prints the string associated with the AND opcode for the LC-3.
     *
     * @param instruction Instruction to convert to LC-3 assembly language.
     */
    void printAnd( int instruction ) {
    	int dr = instruction >> 9 & 0x07;
    	int sr = instruction >> 6 & 0x07;
    	int imm;
    	
    	System.out.printf("\t\tAND\tR%d, R%d, ", dr, sr);
    	
    	// Bit 5 set selects the 5-bit immediate form; otherwise the second source register is in
    	// bits 2 to 0.
    	if( (instruction & 0x020) > 0 ) {
    		imm = getImm( instruction, BITS5 );
    		
    		System.out.printf("#%d\n", imm);
    	}
    	else {
    		sr = instruction & 0x007;
    		
    		System.out.printf("R%d\n", sr);
    	}
    }

    /**
     * Prints the string associated with the JMP or RET opcodes for the LC-3.
     *
     * @param instruction Instruction to convert to LC-3 assembly language.
     */
    void printJmpRet( int instruction ) {
    	int dr = instruction >> 6 & 0x07;
    	
    	// A jump through R7 is printed as RET.
    	if(dr == 7) {
    		System.out.printf("\t\tRET\n");
    	}
    	else {
    		System.out.printf("\t\tJMP\tR%d\n", dr);
    	}
    }

    /**
     * Prints the string associated with the JSR or JSRR opcodes for the LC-3.
     *
     * @param instruction Instruction to convert to LC-3 assembly language.
     */
    void printJsrJsrr( int instruction, int pc ) {
    	
    	// Bit 11 selects JSR with an 11-bit PC-relative offset. When it is clear, JSRR takes its
    	// base register from bits 8 to 6.
    	if( (instruction & 0x800) > 0 ) {
    		int imm = getImm( instruction, BITS11 );
    		
    		System.out.print("\t\tJSR\t");
    		
    		if(labelValues.containsKey(imm + pc)) {
    			System.out.print(labelValues.get(imm + pc) +"\n");
    		}
    		
    		else {
    			System.out.printf("x%04X\n", imm + pc);
    		}
    	}
    	else {
    		int br = instruction >> 6 & 0x07;
    		System.out.printf("\t\tJSRR\tR%d\n", br);
    	}
    }

    /**
     * Prints the string associated with the LD opcode for the LC-3.
     *
     * @param instruction Instruction to convert to LC-3 assembly language.
     */
    void printLd( int instruction, int pc ) {
    	// LD, LDI, LEA, ST and STI share the same layout: a register in bits 11 to 9 and a 9-bit
    	// offset from the incremented PC.
    	int imm = getImm( instruction, BITS9 );           
    	int dr = instruction >> 9 & 0x07;
    	
    	System.out.printf( "\t\tLD\tR%d, ", dr );
    	
    	if(labelValues.containsKey(imm + pc)) {
    		System.out.print(labelValues.get(imm + pc) + "\n");
    	}
    	else {
    		System.out.printf("x%04X\n", imm + pc);
    	}
    }

    /**
     * Prints the string associated with the LDI opcode for the LC-3.
     *
     * @param instruction Instruction to convert to LC-3 assembly language.
     */
    void printLdi( int instruction, int pc ) {
    	int imm = getImm( instruction, BITS9 );          
    	int dr = instruction >> 9 & 0x07;
    	
    	System.out.printf( "\t\tLDI\tR%d, ", dr );
    	
    	if(labelValues.containsKey(imm + pc)) {
    		System.out.print(labelValues.get(imm + pc) + "\n");
    	}
    	else {
    		System.out.printf("x%04X\n", imm + pc);
    	}
    }

    /**
     * Prints the string associated with the LDR opcode for the LC-3.
     *
     * @param instruction Instruction to convert to LC-3 assembly language.
     */
    void printLdr( int instruction ) {
    	int dr = instruction >> 9 & 0x07;
    	int br = instruction >> 6 & 0x07;
    	// LDR and STR use a 6-bit signed offset from the base register, printed as a decimal
    	// immediate.
    	int imm = getImm(instruction, BITS6);
    	
    	System.out.printf("\t\tLDR\tR%d, R%d, #%d\n", dr, br, imm);
    }

    /**
     * Prints the string associated with the LEA opcode for the LC-3.
     *
     * @param instruction Instruction to convert to LC-3 assembly language.
     */
    void printLea( int instruction, int pc ) {
    	int imm = getImm( instruction, BITS9 );          
    	int dr = instruction >> 9 & 0x07;
    	
    	System.out.printf( "\t\tLEA\tR%d, ", dr );
    	
    	if(labelValues.containsKey(imm + pc)) {
    		System.out.print(labelValues.get(imm + pc) + "\n");
    	}
    	else {
    		System.out.printf("x%04X\n", imm + pc);
    	}
    }

    /**
     * Prints the string associated with the NOT opcode for the LC-3.
     *
     * @param instruction Instruction to convert to LC-3 assembly language.
     */
    void printNot( int instruction ) {
    	int dr = instruction >> 9 & 0x07;
    	int sr = instruction >> 6 & 0x07;
    	
    	System.out.printf("\t\tNOT\tR%d, R%d\n", dr, sr);
    }

    /**
     * Prints the string associated with the RTI opcode for the LC-3.
     *
     * @param instruction Instruction to convert to LC-3 assembly language.
     */
    void printRti( int instruction ) {
    	System.out.printf("\t\tRTI\n");
    }

    /**
     * Prints the string associated with the ST opcode for the LC-3.
     *
     * @param instruction Instruction to convert to LC-3 assembly language.
     */
    void printSt( int instruction, int pc ) {
    	int imm = getImm( instruction, BITS9 );           
    	int dr = instruction >> 9 & 0x07;
    	
    	System.out.printf( "\t\tST\tR%d, ", dr );
    	
    	if(labelValues.containsKey(imm + pc)) {
    		System.out.print(labelValues.get(imm + pc) + "\n");
    	}
    	else {
    		System.out.printf("x%04X\n", imm + pc);
    	}
    }

    /**
     * Prints the string associated with the STI opcode for the LC-3.
     *
     * @param instruction Instruction to convert to LC-3 assembly language.
     */
    void printSti( int instruction, int pc ) {
    	int imm = getImm( instruction, BITS9 );          
    	int dr = instruction >> 9 & 0x07;
    	
    	System.out.printf( "\t\tSTI\tR%d, ", dr );
    	
    	if(labelValues.containsKey(imm + pc)) {
    		System.out.print(labelValues.get(imm + pc) + "\n");
    	}
    	else {
    		System.out.printf("x%04X\n", imm + pc);
    	}
    }

    /**
     * Prints the string associated with the STR opcode for the LC-3.
     *
     * @param instruction Instruction to convert to LC-3 assembly language.
     */
    void printStr( int instruction ) {
    	int dr = instruction >> 9 & 0x07;
    	int br = instruction >> 6 & 0x07;
    	int imm = getImm(instruction, BITS6);
    	
    	System.out.printf("\t\tSTR\tR%d, R%d, #%d\n", dr, br, imm);
    }

    /**
     * Prints the string associated with the TRAP opcode for the LC-3.
     *
     * @param instruction Instruction to convert to LC-3 assembly language.
     */
    void printTrap( int instruction ) {
    	// The trap vector is the low eight bits. Unmatched vectors print as a raw TRAP with the
    	// value in hex, as the assembler reads it.
    	int vector = (instruction & 0xFF);
    	
    	if(vector == 0x25) {
    		System.out.printf("\t\tHALT\n");
    	}
    	else if( vector == 0x23) {
    		System.out.printf("\t\tIN\n");
    	}
    	else if( vector == 0x21 ) {
    		System.out.printf("\t\tOUT\n");
    	}
    	else if( vector == 0x20 ) {
    		System.out.printf("\t\tGETC\n");
    	}
    	else if (vector ==0x22 ) {
    		System.out.printf("\t\tPUTS\n");
    	}
    	else if( vector == 0x24) {
    		System.out.printf("\t\tPUTSP\n");
    	}
    	else 
    		System.out.printf("\t\tTRAP\tx%02X\n", vector);
    }

    /**
     * Extracts the bits of the supplied instruction selected by the mask
     * and returns them as a sign-extended value.
     * @param instruction Instruction that contains the value that is required
     * @param mask Mask selecting the rightmost bits that hold the value
     * @return the masked bits of the instruction, sign extended
     */
    int getImm( int instruction, int mask ) {
    	int temp = instruction & mask;
    	
    	// Sign-extends by two's complement. With mask BITS5 (31) and raw bits 30, 30 exceeds 15,
    	// so (~30 & 31) + 1 = 2 and the result is -2.
    	if (temp > mask >> 1) {
    		// negate temp to get positive value
    		temp = (~temp & mask) + 1;
    		// invert value to negative
    		temp = -temp;
    	}
        return temp;
    }

    /**
     * Reads the hex file f and stores each line in the file as a String.
     * Each line has all leading and trailing whitespace removed and is
     * converted to uppercase. The first entry is the starting address.
     *
     * @param f The file to read
     * @return  true if the file was read, false if it could not be found
     */
    public boolean readHexFile(File f) {
    	
    	boolean retval = true;
    	try {
    		Scanner s = new Scanner(f);
    		while(s.hasNextLine()) {
    			// Uppercasing keeps the opcode switch, which only lists 'A' to 'F', working for
    			// lowercase input.
    			hexValues.add(s.nextLine().trim().toUpperCase());
    		}
    		s.close();
    	} catch (FileNotFoundException e) {
    		retval = false;
    	}
    	return retval;

    }

    private void findLabels() {
    	// Starts at the address after the first instruction, the same incremented PC the printing
    	// loop uses. Branch targets computed here therefore match the keys looked up when
    	// printing.
    	int pc = Integer.parseInt(hexValues.get(0), 16) + 1;
    	int labelValue = 0;
    	for(int i = 1; i < hexValues.size(); i++) {
    		char opcode = hexValues.get(i).charAt(0);
    		int instruction = Integer.parseInt(hexValues.get(i), 16);
    		int imm;
    		
    		switch(opcode) {
    		case '0':
    			imm = getImm(instruction, BITS9);
    			// Only BR creates labels, and a word with n, z and p clear is data, not a branch.
    			// Every branch takes a new number, and a later branch to the same address replaces
    			// the earlier name, so numbering may skip.
    			if ((instruction & 0b111000000000) != 0) {
    				labelValues.put(pc + imm, "L" + labelValue);
    				labelValue++;
    			}
    			break;
    		}
    		pc++;
    	}
    }
}
