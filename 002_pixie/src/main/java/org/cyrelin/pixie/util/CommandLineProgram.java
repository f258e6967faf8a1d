/*
 * Runs a named tool on top of Picard's command-line framework: main resolves the first argument to
 * a class, creates an instance and hands it the remaining arguments. instanceMain moves any QUIET=
 * argument into a private flag and prints the tool's @Usage text when help is requested, then
 * passes control to the inherited parser. The inherited machinery then calls doWork, which wraps
 * the subclass's run. Before run it prints the command and environment details, and afterwards it
 * prints the elapsed time and memory, all to standard error unless quiet was set.
 */
package org.cyrelin.pixie.util;

import htsjdk.samtools.util.zip.DeflaterFactory;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import picard.cmdline.Usage;

public abstract class CommandLineProgram
	extends picard.cmdline.CommandLineProgram
{
	/**
	 * Holds the user's QUIET choice; removeQuietArgument sets it before parsing and doWork reads
	 * it.
	 */
	private boolean quiet = false;
	
	
	@Override
	public int instanceMain(String[] args) {
		args = removeQuietArgument(args);
		
		// The inherited parser does not read the @Usage field, so a tool's USAGE text is printed
		// here, ahead of the parser's own help.
		for (String arg : args) {
			if (arg.equals("-h") || arg.equals("--help") || arg.equals("-H") || arg.equals("--stdhelp")) {
				System.err.println(getUsage());
				break;
			}
		}
		
		return super.instanceMain(args);
	}

	private String getUsage() {
		for (Field field : getClass().getFields()) {
			if (field.isAnnotationPresent(Usage.class)) {
				try {
					return (String) field.get(this);
				} catch (IllegalAccessException e) {
					// Continue ...
				}
			}
		}
		return "";
	}

	/**
	 * QUIET=true in any letter case sets quiet, and any other value such as QUIET=false or
	 * QUIET=yes clears it. When the argument appears twice, the later one wins.
	 */
	private String[] removeQuietArgument(String[] args) {
		List<String> argList = new ArrayList<>();
		for (String arg : args) {
			if (arg.startsWith("QUIET=")) {
				quiet = arg.substring("QUIET=".length()).equalsIgnoreCase("true");
			} else {
				argList.add(arg);
			}
		}
		
		// The inherited QUIET is forced to true whatever was passed, so only the local flag
		// decides what doWork prints.
		QUIET = true;
		
		return argList.toArray(new String[0]);
	}

	protected final int doWork() {
		Date startDate = new Date();

		// Logging is the default ...
		if (!quiet) {
			// Print the command line 
			System.err.println("[" + new Date() + "] " + getCommandLine().replaceFirst(" *QUIET=true", ""));
			
			// Print some facts about the runtime environment
			try {
				// Any failure while gathering these facts, such as a host name that can't be
				// resolved, drops only this line, and the tool still runs.
				System.err.println("[" + new Date() + "] Executing as " +
					System.getProperty("user.name") + "@" + InetAddress.getLocalHost().getHostName() + " on " + System.getProperty("os.name") + " " + System.getProperty("os.version") +
					" " + System.getProperty("os.arch") + "; " + System.getProperty("java.vm.name") + " " + System.getProperty("java.runtime.version") + "; Pixie version: " + getVersion() + " " +
					(DeflaterFactory.usingIntelDeflater() ? "IntelDeflater" : "JdkDeflater"));
			} catch (Exception e) {}
		}

		// The summary sits in finally so it is printed even when run throws; run's result is
		// returned unchanged.
		try {
			return this.run();
		} finally {
			if (!quiet) {
				Date endDate = new Date();
				// Calculate elapsed running time in minutes
				double elapsedMinutes = (endDate.getTime() - startDate.getTime())/(double)(1000 * 60);
				// 90,000 ms gives 1.5 minutes, formatted as 1.50; 83,400,000 ms gives 1,390.00.
				String elapsedString = new DecimalFormat("#,##0.00").format(elapsedMinutes);
				System.err.println("[" + endDate + "] " + this.getClass().getName() + " done. Elapsed time: " + elapsedString + " minutes.");
				Runtime runtime = Runtime.getRuntime();
				long totalMemory = runtime.totalMemory();
				System.err.println("Runtime.totalMemory()=" + totalMemory);
			}
		}
	}
	
	/**
	 * Subclasses put their work here; doWork is final, so the logging around it always wraps this
	 * call.
	 */
	protected abstract int run();
	
	
	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("Usage: pixie tool_name [options]");
			return;
		}
		
		String className = args[0];
		
		Class commandLineProgramClass = findCommandLineProgramClass(className);
		if (commandLineProgramClass == null) {
			System.err.println("Error: could not find tool: " + className);
			System.exit(1);
		}

		CommandLineProgram commandLineProgram = null;
		try {
			// This error path is also taken by a class that isn't a CommandLineProgram, because
			// the cast fails, and by a class without a public no-argument constructor.
			commandLineProgram = (CommandLineProgram) commandLineProgramClass.newInstance();
		} catch (Exception e) {
			System.err.println("Error instantiating tool " + className);
			e.printStackTrace();
			System.exit(1);
		}
		
		// For pixie SplitTextFile I=in.txt, the class is resolved from SplitTextFile and the tool
		// receives only I=in.txt.
		int n = args.length - 1;
		String[] options = new String[n];
		
		System.arraycopy(args, 1, options, 0, n);
		
		commandLineProgram.instanceMainWithExit(options);
	}

	
	/**
	 * Search order that findCommandLineProgramClass uses for bare tool names.
	 */
	private static final String[] COMMAND_LINE_PROGRAM_PACKAGES = new String[] {
		"org.cyrelin.pixie.sam",
		"org.cyrelin.pixie.fasta",
		"org.cyrelin.pixie.interval",
		"org.cyrelin.pixie.sv",
		"org.cyrelin.pixie.variant",
		"org.cyrelin.pixie.util",
	};
	
	/**
	 * The name is tried as given first, so a fully qualified name works, and a dotted name that
	 * fails is not searched further. A bare name is tried in each listed package in order and the
	 * first match wins; for example, SplitTextFile is tried under sam, fasta, interval, sv and
	 * variant before util.
	 */
	private static Class findCommandLineProgramClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Continue ...
		}
		
		if (className.contains(".")) {
			return null;
		}
		
		for (String packageName : COMMAND_LINE_PROGRAM_PACKAGES) {
			try {
				return Class.forName(packageName +  "." + className);
			} catch (ClassNotFoundException e) {
				// Continue ...
			}
		}
		
		return null;
	}
}
