package calmelin;

/**
 * Splits LC-3 assembly source into tokens. Whitespace and line ends separate tokens, ';' starts a
 * comment to the end of its line and ',' is always a token of its own. A string in double quotes
 * and a character literal such as 'A' are each one token with their quotes.
 */
public class LC3TokenParser {

    private String source;
    private int pos = 0;
    private int line = 1;
    private int tokenLine = 0;

    public LC3TokenParser(String source) {
        this.source = source;
    }

    /**
     * Returns the next token, or "" once the source is used up.
     */
    public String next() {
        while (pos < source.length()) {
            char c = source.charAt(pos);
            if (c == ';') {
                while (pos < source.length() && source.charAt(pos) != '\n') {
                    pos++;
                }
            } else if (Character.isWhitespace(c)) {
                if (c == '\n') {
                    line++;
                }
                pos++;
            } else {
                break;
            }
        }
        if (pos >= source.length()) {
            return "";
        }
        tokenLine = line;
        int start = pos;
        char c = source.charAt(pos);
        if (c == ',') {
            pos++;
        } else if (c == '\'' && pos + 2 < source.length() && source.charAt(pos + 2) == '\'') {
            pos += 3;
        } else if (c == '"') {
            // The string runs to the closing quote on the same line. Escapes are kept as written,
            // so \" does not end it.
            pos++;
            while (pos < source.length() && source.charAt(pos) != '"' && source.charAt(pos) != '\n') {
                if (source.charAt(pos) == '\\' && pos + 1 < source.length() && source.charAt(pos + 1) != '\n') {
                    pos++;
                }
                pos++;
            }
            if (pos < source.length() && source.charAt(pos) == '"') {
                pos++;
            }
        } else {
            while (pos < source.length() && !Character.isWhitespace(source.charAt(pos))
                    && source.charAt(pos) != ',' && source.charAt(pos) != ';') {
                pos++;
            }
        }
        return source.substring(start, pos);
    }

    /**
     * The 1-based line of the token that next returned last.
     */
    public int getLineNumber() {
        return tokenLine;
    }

    /**
     * Drops the source, so next returns "" from then on.
     */
    public void close() {
        source = "";
        pos = 0;
    }
}
