/*
 * Command-line entry point: parses the arguments into Parameters, runs one command and prints its
 * boolean result; any exception is printed as a stack trace.
 */
package ru.landetia;

public class UposMsb {

    public static void main(String[] args) {
        try {
            Parameters parameters = new Parameters();
            parameters.parseParams(args);
            UposCommandProcess runCommand = new UposCommandProcess(parameters);
            boolean result = runCommand.runCommand();
            System.out.println("runCommand() result: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
