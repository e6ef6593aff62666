/*
 * Prints the program's command-line usage text to standard error and then ends the JVM. The class
 * has only an empty constructor and one static method, so callers need no instance or setup first.
 * Everything is written to System.err, not System.out, so the help text stays apart from any
 * normal output.
 */
package com.fenrevia.storypad.gui;

public class ShowOptions {

    public ShowOptions() {                                      
    }

    /**
     * Writes every help line in a fixed order and then exits, so this method never returns to its
     * caller. Any code placed after a call to it will not run.
     */
    public static void displayCommandOptions() {

        System.err.println("Storypad Options");
	    System.err.println("================\n");
	    System.err.println("Program must have either:-");
	    System.err.println("a) list of comand line parameters separated by spaces" );
	    System.err.println("b) or filename (including path) containing values (one per line)");
        // The leading and trailing "\n" inside these strings add blank lines around each heading,
        // which splits the text into its mandatory and optional sections.
        System.err.println("\nMandatory values");
	    System.err.println("================\n");
	    System.err.println("Path to configuration directory");
	    System.err.println("Path to input directory or file");
	    System.err.println("Set of paths defined in paths.cfg file");
        System.err.println("\nOptional values");
	    System.err.println("===============\n");
	    System.err.println("(background_task only)  time between checking input queue");
	    System.err.println("Set of Parameters - v i w o m d s e 1 2 3 SQL (no spaces between if used)");
	    System.err.println("(Remember to use quotes if paths contain spaces)");
	    System.err.println("v - echo output to console");
	    System.err.println("h - show these options and exit");
	    System.err.println("1 - add main program methods to output");
	    System.err.println("2 - add all program methods and extra logging");
	    System.err.println("3 - add main methods and all logging");
	    System.err.println("i - display version and quit");
	    System.err.println("d - use default.cfg  (if it exists) or internal default if no file found for this filetype.");
        System.err.println("o - automatically display open window when program started");
        System.err.println("e - must use an existing file in the configuration directory. No new config files will be created. So if no such file exists, the program will exit with a message. This is over-ridden by the d function." );
        System.err.println("w - small wordlist will be loaded. This is the internal dictionary used to remove hyphenations.");
        System.err.println("W - Large wordlist will be loaded. This requires more memory.");
        System.err.println("s - if program is in GUI mode, updated display of log will appear onscreen." );
        System.err.println("m - allows program to have multiple input queues, separated by a | ie (C:/input1/|C:/input2/)");
        System.err.println("C - will check for chars over 128 and flag in the log or email the file. It is useful for debugging");

        // Status 0 tells the shell the program ended normally. System.exit stops the whole JVM,
        // including any open Swing windows.
        System.exit(0);
    }
}
