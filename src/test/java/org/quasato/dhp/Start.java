/*
 * Plays a script of page calls and user steps against MainActivity. main passes the file path
 * through a system property and runs play as a Robolectric JUnit test, exiting with 1 on any
 * failure. Each line is echoed and run, then followed by any answer and by any activity actions
 * that were started.
 */
package org.quasato.dhp;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity under Robolectric and plays a file of lines, each a call of the page
 * or a step of the user, printing each answer that reaches the page and each activity started.
 * mvn -B -q test-compile exec:exec -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  public static void main(String[] args) {
    // The path goes through a property because JUnit builds the test class itself and passes it no
    // arguments.
    System.setProperty("start.calls", args[0]);
    Result result = new JUnitCore().run(Start.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void play() throws Exception {
    AppHost host = new AppHost();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("start.calls")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      System.out.println("> " + line);
      String[] words = line.split(" ", 2);
      String rest = words.length > 1 ? words[1] : "";
      String answer = null;
      switch (words[0]) {
        case "pin":
          host.pin(rest);
          break;
        case "pin-cancel":
          host.pinCancel();
          break;
        case "screen-lock":
          host.screenLock(rest.equals("on"));
          break;
        case "permission":
          host.permission(rest.equals("grant"));
          break;
        case "insert":
          String[] row = rest.split(" ", 2);
          // An insert line holds a URI and a JSON row, separated by the first space.
          host.insert(row[0], row[1]);
          break;
        default:
          // Any other line reads as Plugin.method followed by optional JSON options, for example
          // DigitalVault.getCapabilities; with no options, {} is sent.
          String[] call = words[0].split("\\.", 2);
          answer = host.call(call[0], call[1], rest.isEmpty() ? "{}" : rest);
      }
      // A user step can release an answer that was waiting, such as a PIN completing an unlock, so
      // the answer is checked after those steps too.
      answer = answer != null ? answer : host.answer();
      if (answer != null) {
        System.out.println(answer);
      }
      for (String action : host.startedActions()) {
        System.out.println("started: " + action);
      }
    }
  }
}
