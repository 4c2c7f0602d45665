/*
 * Runs a command line as a separate process from this thread, and gathers its standard output and
 * standard error into two StringBuffers that callers read once the thread ends. Standard error is
 * drained on a second thread while this thread reads standard output. This thread then joins that
 * thread and waits for the process. Any exception is appended to stderr instead of being thrown.
 */
package org.valrinor.fairplay2viff;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Runs a command as a process of its own and collects what it prints.
 */
class Command extends Thread {
  static class CommandException extends Exception {
    public final String description;

    CommandException(String description, String message) {
      super(message);
      this.description = description;
    }

    private static final long serialVersionUID = 1L;
  }

  private final String cmd;
  private final String[] env;
  private final File dir;
  private final boolean verbose;

  /**
   * Set inside run, so it stays null until this thread has started the process.
   */
  public Process process;
  public final StringBuffer stdout = new StringBuffer();
  public final StringBuffer stderr = new StringBuffer();

  Command(String cmd, String[] env, File dir, boolean verbose) {
    this.cmd = cmd;
    this.env = env;
    this.dir = dir;
    this.verbose = verbose;
  }

  private static void collect(InputStream stream, StringBuffer into) throws IOException {
    Reader reader = new InputStreamReader(stream);
    char[] buffer = new char[4096];
    // read returns -1 at the end of the stream; each chunk of n chars is appended as it arrives.
    for (int n = reader.read(buffer); n != -1; n = reader.read(buffer)) {
      into.append(buffer, 0, n);
    }
  }

  @Override
  public void run() {
    try {
      if (verbose) System.out.println("Running " + cmd);
      process = Runtime.getRuntime().exec(cmd, env, dir);
      // Both streams are read at the same time, since a process that fills one pipe while the
      // other is being read can block.
      Thread errors = new Thread() {
        public void run() {
          try {
            collect(process.getErrorStream(), stderr);
          } catch (IOException e) {
            stderr.append(e);
          }
        }
      };
      errors.start();
      collect(process.getInputStream(), stdout);
      errors.join();
      process.waitFor();
    } catch (Exception e) {
      stderr.append(e);
    }
  }

  @Override
  public String toString() {
    return cmd;
  }
}
