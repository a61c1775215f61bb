/*
 * Stand-in for JavaBayes, which no package registry serves: only what this project calls.
 */
package javabayes.jb.io.in;

/**
 * Thrown when a network file is not a valid network.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
