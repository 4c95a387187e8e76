/*
 * Stand-in for the application that the updater launches (not the real
 * application). Run by the updater as a single source file with `java`; it
 * prints the start marker that the splash waits for, then ends.
 */
public class Application {

	public static void main(String[] args) {
		System.out.println("BrariZo stand-in application started");
	}
}
