package calmelin;

/**
 * Thrown when assembly stops at an error. The message has the form "line:message:token".
 */
public class AssemblyException extends Exception {

    public AssemblyException(String message) {
        super(message);
    }
}
