/*
 * Runs a JUnit test class inside a separately started Eclipse workbench and reports its results to
 * the JUnit run in the build's own JVM. Outside a running platform, run builds a test fragment and
 * starts the workbench through a shell script, passing the test class and a report path as
 * application arguments. It then waits and reads one tab-separated line per test method from the
 * report. Inside the workbench the fragment's Starter hook runs the same class through JUnitCore,
 * and because Platform.isRunning() now holds, this runner hands each test method to
 * UiThreadRunner, which evaluates it on the display thread.
 */
package de.lanritro.xslteditor.core;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs a test class inside the real Eclipse workbench with this plug-in. Under Maven the class's
 * tests are run by starting scripts/start-workbench.sh with a test fragment (the compiled test
 * classes and JUnit) whose startup hook runs them; the results come back through a report file.
 * Inside the workbench each test method runs on the UI thread.
 */
public class WorkbenchRunner extends Runner {
	/**
	 * Both argument names are written by run and looked up again by Starter, so the two sides must
	 * agree on them.
	 */
	private static final String TEST_ARG = "-xeTest";
	private static final String REPORT_ARG = "-xeReport";
	private final Class<?> testClass;
	/**
	 * Null outside a running platform; whether it is set decides which of the two modes
	 * getDescription and run take.
	 */
	private final Runner inWorkbench;

	public WorkbenchRunner(final Class<?> testClass) throws InitializationError {
		this.testClass = testClass;
		this.inWorkbench = Platform.isRunning() ? new UiThreadRunner(testClass) : null;
	}

	@Override
	public Description getDescription() {
		if (inWorkbench != null) {
			return inWorkbench.getDescription();
		}
		// Built from public @Test methods only, since getMethods returns no others; the names must
		// match the method names Starter writes to the report.
		final Description d = Description.createSuiteDescription(testClass);
		for (final Method m : testClass.getMethods()) {
			if (m.isAnnotationPresent(Test.class)) {
				d.addChild(Description.createTestDescription(testClass, m.getName()));
			}
		}
		return d;
	}

	@Override
	public void run(final RunNotifier notifier) {
		if (inWorkbench != null) {
			inWorkbench.run(notifier);
			return;
		}
		final Map<String, String> results = new HashMap<>();
		String log = "";
		try {
			// The folder holding the plug-in's compiled classes; its parent is the build's target
			// folder, under which all run files are kept.
			final File classes = location(CoreActivator.class);
			final File target = classes.getParentFile();
			final File report = new File(target, "workbench-tests/" + testClass.getName() + ".txt");
			final File logFile = new File(target, "workbench-tests/" + testClass.getName() + ".log");
			final File workspace = new File(target, "workbench-tests/ws-" + testClass.getSimpleName());
			// An old report is removed so that a workbench that writes none shows as missing
			// results, not as last run's results.
			report.delete();
			if (workspace.exists()) {
				try (Stream<Path> old = Files.walk(workspace.toPath())) {
					// Reverse order deletes each file before its folder, because File.delete does
					// nothing to a folder that still has entries.
					old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
			final ProcessBuilder workbench = new ProcessBuilder("bash", "scripts/start-workbench.sh",
					"--install", new File(target, "workbench-tests/install").getPath(), "--jar", classes.getPath(),
					"--bundle", testFragment(target).getPath(), "-data", workspace.getPath(),
					TEST_ARG, testClass.getName(), REPORT_ARG, report.getPath())
					.redirectErrorStream(true).redirectOutput(logFile);
			// The platform's charset is not UTF-8, whatever the machine's, so text that the code
			// writes in the platform's charset instead of the stylesheet's shows in the tests.
			workbench.environment().put("JAVA_TOOL_OPTIONS", "-Dfile.encoding=ISO-8859-1");
			final Process p = workbench.start();
			// After three minutes the workbench is killed; its report may then be missing, and
			// every test fails with the log.
			if (!p.waitFor(3, TimeUnit.MINUTES)) {
				p.destroyForcibly();
			}
			log = new String(Files.readAllBytes(logFile.toPath()));
			if (report.exists()) {
				for (final String line : Files.readAllLines(report.toPath())) {
					// Each line is split at its first tab into the method name and the result, and
					// escaped newlines are turned back into real ones.
					final int tab = line.indexOf('\t');
					results.put(line.substring(0, tab), line.substring(tab + 1).replace("\\n", "\n"));
				}
			}
		} catch (IOException | InterruptedException e) {
			// On an I/O failure or interruption the results stay empty, so every test below fails
			// and shows this exception text in place of the log.
			log = e.toString();
		}
		for (final Description child : getDescription().getChildren()) {
			notifier.fireTestStarted(child);
			final String result = results.get(child.getMethodName());
			if (result == null) {
				// Only the log's last 6000 characters are shown: for a 10000-character log the
				// text starts at index 4000, while a shorter log is shown whole.
				notifier.fireTestFailure(new Failure(child, new AssertionError("no result from the workbench; its log:\n"
						+ log.substring(Math.max(0, log.length() - 6000)))));
			} else if (!result.equals("ok")) {
				notifier.fireTestFailure(new Failure(child, new AssertionError(result)));
			}
			notifier.fireTestFinished(child);
		}
	}

	private static File location(final Class<?> c) {
		// For a class folder this is the folder, and for a class loaded from a jar the jar file
		// itself.
		return new File(c.getProtectionDomain().getCodeSource().getLocation().getPath());
	}

	/**
	 * A fragment of the plug-in that adds the test classes and JUnit to its class path and the
	 * startup hook to the workbench.
	 */
	private static File testFragment(final File target) throws IOException {
		final File dir = new File(target, "workbench-tests/de.lanritro.xslteditor.core.tests_1.0.0");
		new File(dir, "META-INF").mkdirs();
		final StringBuilder classPath = new StringBuilder();
		// The entries are the test classes, the JUnit jar and the Hamcrest jar, each marked
		// external; the second and later ones follow a comma on a new manifest line that starts
		// with a space, which marks it as a continuation.
		for (final Class<?> c : new Class<?>[] { WorkbenchRunner.class, Test.class, org.hamcrest.Matcher.class }) {
			classPath.append(classPath.length() == 0 ? "" : ",\n ").append("external:").append(location(c));
		}
		Files.write(new File(dir, "META-INF/MANIFEST.MF").toPath(), ("Manifest-Version: 1.0\n"
				+ "Bundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: de.lanritro.xslteditor.core.tests;singleton:=true\n"
				+ "Bundle-Version: 1.0.0\n"
				+ "Fragment-Host: de.lanritro.xslteditor.core\n"
				+ "Bundle-ClassPath: " + classPath + "\n").getBytes());
		// Registers Starter as a workbench startup extension; the $ gives the nested class's
		// binary name that the workbench has to load.
		Files.write(new File(dir, "fragment.xml").toPath(), ("<?xml version=\"1.0\"?>\n<?eclipse version=\"3.4\"?>\n"
				+ "<fragment><extension point=\"org.eclipse.ui.startup\">\n"
				+ "<startup class=\"" + WorkbenchRunner.class.getName() + "$Starter\"/>\n"
				+ "</extension></fragment>\n").getBytes());
		return dir;
	}

	/**
	 * The workbench's startup hook: runs the test class named on the command line, writes one
	 * line per test to the report and closes the workbench.
	 */
	public static class Starter implements IStartup {
		@Override
		public void earlyStartup() {
			final List<String> args = List.of(Platform.getApplicationArgs());
			// Without the test argument the hook does nothing, so an ordinary workbench start with
			// the fragment installed is unaffected.
			if (!args.contains(TEST_ARG)) {
				return;
			}
			final Map<String, String> results = new HashMap<>();
			try {
				final JUnitCore core = new JUnitCore();
				core.addListener(new RunListener() {
					@Override
					public void testFinished(final Description description) {
						// putIfAbsent keeps a trace that testFailure has already stored, because
						// JUnit reports a failure before the test's finish.
						results.putIfAbsent(description.getMethodName(), "ok");
					}

					@Override
					public void testFailure(final Failure failure) {
						results.put(failure.getDescription().getMethodName(), failure.getTrace());
					}
				});
				// The class is loaded here and run by its own @RunWith, which is WorkbenchRunner
				// again, now in its in-workbench mode.
				core.run(Class.forName(args.get(args.indexOf(TEST_ARG) + 1)));
				try (PrintWriter out = new PrintWriter(args.get(args.indexOf(REPORT_ARG) + 1))) {
					// Newlines in traces are escaped so that each test takes exactly one line,
					// which is what run reads back.
					results.forEach((name, result) -> out.println(name + "\t" + result.replace("\n", "\\n")));
				}
			} catch (final Throwable e) {
				// Every throwable is caught so that the workbench still closes; the launcher then
				// finds no results and reports the log.
				e.printStackTrace();
			} finally {
				final IWorkbench workbench = PlatformUI.getWorkbench();
				// earlyStartup is not called on the UI thread, so closing is queued on the
				// display; editors close without saving so that no save prompt keeps the workbench
				// open.
				workbench.getDisplay().asyncExec(() -> {
					workbench.getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
					workbench.close();
				});
			}
		}
	}

	/**
	 * Runs each test method on the UI thread.
	 */
	private static class UiThreadRunner extends BlockJUnit4ClassRunner {
		UiThreadRunner(final Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected Statement methodBlock(final FrameworkMethod method) {
			final Statement block = super.methodBlock(method);
			return new Statement() {
				@Override
				public void evaluate() throws Throwable {
					// The array carries a throwable out of the lambda; syncExec waits until the
					// test has run, and the throwable is rethrown on JUnit's thread so that it is
					// reported as this test's failure.
					final Throwable[] thrown = new Throwable[1];
					Display.getDefault().syncExec(() -> {
						try {
							block.evaluate();
						} catch (final Throwable e) {
							thrown[0] = e;
						}
					});
					if (thrown[0] != null) {
						throw thrown[0];
					}
				}
			};
		}
	}
}
