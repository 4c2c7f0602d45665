package org.valrinor.fairplay2viff;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.valrinor.fairplay2viff.Command.CommandException;

import sfdl.CompilerError;
import sfdl.program.Environment;

/**
 * Test utilities for compiling SFDL to VIFF.
 * 
 */
class TestUtil {
  // Range of ports to randomly select ports from
  private static final int MIN_PORT = 10000;
  private static final int MAX_PORT = 65000;

  private static boolean verbose = false;
  private static boolean eraseFiles = true;
  private static final long DEFAULT_MAX_WAIT_MILLIS = 8000;

  private static final String NEWLINE = System.getProperty("line.separator");

  private static Random random = new Random();

  public static void printOutput(String[] output) {
    for (String o : output) {
      System.out.println();
      System.out.println("#############################");
      System.out.println("Output: ");
      System.out.println(o);
    }
  }

  /**
   * Compiles the given SFDL code to VIFF.
   * 
   * @param program
   *        the program to compile
   * @return the content of the generated VIFF file.
   */
  static StringBuffer compile(Environment program) throws CompilerError {
    IInitInputVisitorFactory fac = new TestInitInputVisitorFactory();
    CodeGenerator cg = new CodeGenerator(program, fac);
    return cg.generate();
  }

  static String[] runViff(int numPlayers, String viffProgram) throws IOException,
      InterruptedException, CommandException {
    return runViff(numPlayers, viffProgram, new String[] {}, DEFAULT_MAX_WAIT_MILLIS);
  }

  static String[] runViff(int numPlayers, String viffProgram, long timeout) throws IOException,
      InterruptedException, CommandException {
    return runViff(numPlayers, viffProgram, new String[] {}, timeout);
  }

  static String[] runViff(int numPlayers, String viffProgram, String[] playerInput)
      throws IOException, InterruptedException, CommandException {
    return runViff(numPlayers, viffProgram, playerInput, DEFAULT_MAX_WAIT_MILLIS);
  }

  /**
   * Runs the given VIFF program with the given number of players. Returns the output of the
   * players.
   * 
   * @param numPlayers
   *        number of input peers
   * @param viffProgram
   *        the VIFF program
   * @param playerInput
   *        Input files. If empty, no input files written
   * @param timeout
   *        millis to wait for each player
   * @return the output of stdout from the launched VIFF processes
   * @throws IOException
   * @throws InterruptedException
   * @throws CommandException
   */
  static String[] runViff(int numPlayers, String viffProgram, String[] playerInput, long timeout)
      throws IOException, InterruptedException, CommandException {
    File prg = writeProgramToFile(viffProgram);

    if (verbose) {
      System.out.println("Wrote program to " + prg.getAbsolutePath());
    }

    // Inputs and config files are written next to the program in the temp directory, under fixed
    // names.
    File tmpFolder = new File(prg.getParent());

    writeInputToFiles(tmpFolder, playerInput);

    // Integer division, so 3 players give threshold 1 and 4 players give 2.
    int threshold = numPlayers / 2;
    if (verbose)
      System.out.println("Using threshold: " + threshold);

    // Keys are generated before any player starts, because each player reads its own player-i.ini
    // from this folder.
    generateKeys(tmpFolder, numPlayers, threshold);

    try {
      return runViff(prg, tmpFolder, numPlayers, timeout);
    } catch (CommandException ex) {
      // Rethrown with the program source prepended to the message, so a failing test shows the
      // code that was run.
      throw new CommandException(ex.description, viffProgram + NEWLINE + ex.toString());
    }
  }

  private static void writeInputToFiles(File dir, String[] playerInput) throws IOException {
    for (int i = 0; i < playerInput.length; i++) {
      // Player numbers start at 1 so they match the player-i.ini names written by generateKeys.
      File file = new File(dir, "player-" + (i + 1) + "-input.json");
      if (eraseFiles) {
        // Delete on exit
        file.deleteOnExit();
      }

      if (verbose)
        System.out.println("Writing player input to: " + file.getAbsolutePath());

      FileWriter outFile = new FileWriter(file);
      PrintWriter out = new PrintWriter(outFile);

      out.println(playerInput[i]);

      outFile.close();
      out.close();
    }
  }

  private static String[] runViff(File prg, File keyFolder, int numPlayers, long timeout)
      throws InterruptedException, CommandException {

    List<String> cmd = new ArrayList<String>(numPlayers);

    for (int i = 1; i <= numPlayers; i++) {

      // Run the same program for all peers
      File keyFile = new File(keyFolder, "player-" + i + ".ini");
      if (verbose)
        System.out.println("Using keyfile " + keyFile);

      // The -u flag makes Python's stdout unbuffered, so output written before a timeout kill can
      // still be captured.
      cmd.add("python -u " + prg.getAbsolutePath() + " --no-socket-retry --no-ssl "
          + keyFile.getAbsolutePath());
    }

    String[] env = new String[] { getPythonPath() };

    String[] output = runParallelCommands(cmd, env, keyFolder, timeout);
    return output;
  }

  /**
   * @return an absolute path to the VIFF (sub)directory.
   */
  private static String getViffDir() {
    // The location is derived from where this class was loaded from,
    // going five directories up and then into lib/viff.
    File dir = new File(getClassLocation().getPath());
    // Example: from /x/bin/org/valrinor/fairplay2viff/TestUtil.class, five parents lead to /x, giving
    // /x/lib/viff.
    for (int i = 0; i < 5; i++) {
      dir = new File(dir.getParent());
    }
    String relDir = File.separator + "lib" + File.separator + "viff" + File.separator;
    dir = new File(dir.getAbsolutePath() + relDir);

    return dir.getAbsolutePath();
  }

  private static URL getClassLocation() {
    String classLocation = TestUtil.class.getName().replace('.', '/') + ".class";
    ClassLoader loader = TestUtil.class.getClassLoader();

    // A null loader means the class came from the bootstrap loader, so its resource location
    // cannot be looked up.
    if (loader == null) {
      throw new RuntimeException("Cannot load the class");
    }

    URL location = loader.getResource(classLocation);
    return location;
  }

  /**
   * Runs the commands, waiting at most DEFAULT_MAX_WAIT_MILLIS for each command to finish.
   * 
   * @param cmd
   * @param env
   * @param workdir
   * @return the result of the commands
   * @throws InterruptedException
   * @throws CommandException
   */
  private static String[] runParallelCommands(List<String> cmd, String[] env, File workdir)
      throws InterruptedException, CommandException {
    return runParallelCommands(cmd, env, workdir, DEFAULT_MAX_WAIT_MILLIS);
  }

  /**
   * Runs the commands, waiting for the commands to finish or a timeout to expire.
   * 
   * @param cmd
   * @param env
   * @param workdir
   * @param timeout
   * @return the result of the commands
   * @throws InterruptedException
   * @throws CommandException
   */
  private static String[] runParallelCommands(List<String> cmd, String[] env, File workdir,
      long timeout) throws InterruptedException, CommandException {
    if (verbose) {
      System.out.println("Using environments: ");
      for (String s : env) {
        System.out.println(s);
      }
    }

    // Must start the VIFF processes in parallel in the correct directory
    List<Command> cmds = startParallelCommands(cmd, env, workdir);

    // Wait for all of them to end; when one fails, the others may still run and hold their ports
    try {
      return waitForParallelCommands(cmds, timeout);
    } finally {
      for (Command c : cmds) {
        if (c.process != null) c.process.destroy();
      }
    }
  }

  /**
   * Generate keys in config files. The config files will be written to the folder passed in.
   * 
   * @param numPlayers
   *        the number of players
   * @param threshold
   *        the threshold
   */
  private static void generateKeys(File folder, int numPlayers, int threshold)
      throws InterruptedException, CommandException {
    List<String> cmd = new ArrayList<String>(1);
    String[] env = new String[] { getPythonPath() };

    String generateKeys = getViffDir() + File.separator + "apps" + File.separator
        + "generate-config-files.py";

    // Get some free ports to use
    StringBuffer hosts = new StringBuffer();
    // The ports are fixed into the generated config files now, so they must still be free when the
    // players start.
    List<Integer> freePorts = getFreePorts(numPlayers);
    for (int port : freePorts) {
      hosts.append(" localhost:" + port);
    }

    // Example: 3 players give "-n 3 -t 1 localhost:12000 localhost:12001 localhost:12002".
    String args = "-n " + numPlayers + " -t " + threshold + hosts.toString();
    String c = "python " + generateKeys + " " + args;

    if (verbose) {
      System.out.println("Generating keys: " + c);
      System.out.println("Writing keys to folder " + folder.getAbsolutePath());
    }

    cmd.add(c);

    // Waits up to DEFAULT_MAX_WAIT_MILLIS. The generator's output is dropped; a timeout or a
    // nonzero exit throws.
    runParallelCommands(cmd, env, folder);
  }

  /**
   * Returns free ports where to start the servers. If launching multiple tests it's possible
   * that these ports are no longer free later.
   * 
   * @param numPlayers
   *        how many ports subsequently needed
   * @return the ports
   */
  private static List<Integer> getFreePorts(int numPlayers) {
    List<Integer> ports = new ArrayList<Integer>(numPlayers);
    // The start port is in [MIN_PORT, MAX_PORT); later ports go upward from it, skipping busy
    // ones, so they rise but may have gaps.
    int port = MIN_PORT + random.nextInt(MAX_PORT - MIN_PORT);

    while (ports.size() < numPlayers) {
      if (isFree(port)) {
        ports.add(port);
      }
      port++;
    }
    return ports;
  }

  /**
   * A bind-and-close probe: the port may be taken by someone else right after this returns true.
   */
  public static boolean isFree(int port) {
    try {
      ServerSocket ssocket = new ServerSocket(port);
      ssocket.close();
      return true;
    } catch (IOException ex) {
      return false;
    }
  }

  private static String getPythonPath() {
    return "PYTHONPATH=" + getViffDir() + ":" + System.getenv("PYTHONPATH");
  }

  private static List<Command> startParallelCommands(List<String> commands, String[] env,
      File workdir) {
    // Execute the commands in parallel
    List<Command> cmds = new ArrayList<Command>(commands.size());
    for (String s : commands) {
      // Every command is started before any is joined, so all players run at the same time.
      Command c = new Command(s, env, workdir, verbose);
      cmds.add(c);
      c.start();
    }

    return cmds;
  }

  private static String getCommandOutputIfAny(List<Command> cmds) {
    // Output from every player is included, not just the failing one, so their logs can be
    // compared.
    String res = "------ STDOUT and STDERR from all players ------" + NEWLINE;
    for (Command c : cmds) {
      res += c.toString() + NEWLINE + "STDOUT:" + NEWLINE + c.stdout + NEWLINE + "STDERR:"
          + NEWLINE + c.stderr + NEWLINE;
    }
    return res;
  }

  /**
   * Wait for all the commands to terminate. Returns their output.
   * 
   * @param cmds
   * @param timeout
   *        millis to wait on joining, 0 means wait forever
   * @return all outputs
   * @throws InterruptedException
   * @throws CommandException
   */
  private static String[] waitForParallelCommands(List<Command> cmds, long timeout)
      throws InterruptedException, CommandException {
    String[] res = new String[cmds.size()];

    int i = 0;
    for (Command c : cmds) {
      // The timeout applies to each command in turn, so the total wait can reach the number of
      // commands times the timeout.
      c.join(timeout);

      // A null process means the command never launched a process.
      if (c.process == null) {
        throw new CommandException("huh", "Command " + c + " failed");
      }

      // Check exit value
      try {
        // exitValue throws IllegalThreadStateException while the process is still running.
        c.process.exitValue();
      } catch (IllegalThreadStateException e) {
        // The process is still running => it's a timeout
        throw new CommandException("timeout", "TIMEOUT for Command " + c + NEWLINE
            + getCommandOutputIfAny(cmds));
      } finally {
        // Make sure to destroy the process
        c.process.destroy();
      }

      // The process has already exited here, so exitValue returns its real code even after
      // destroy.
      if (c.process.exitValue() != 0) {
        throw new CommandException("badexitcode", "Command " + c + " failed with exitcode "
            + c.process.exitValue() + NEWLINE + getCommandOutputIfAny(cmds));
      }
      // Outputs keep the start order, so res[0] belongs to player 1.
      res[i++] = c.stdout.toString();
    }
    return res;
  }

  private static File writeProgramToFile(String program) throws IOException {
    // Write program to a file
    File prg = File.createTempFile("viff-test", ".py");
    if (eraseFiles) {
      // Delete on exit
      prg.deleteOnExit();
    }
    FileWriter outFile = new FileWriter(prg);
    PrintWriter out = new PrintWriter(outFile);

    out.println(program);

    // Closing the PrintWriter also flushes and closes the underlying FileWriter.
    out.close();

    return prg;
  }

  /**
   * Returns the content of the file.
   * 
   * @param name
   * @return the file content, empty on read errors
   */
  static String readFile(String name) {

    File file = new File(name);

    StringBuffer contents = new StringBuffer();
    BufferedReader reader = null;

    try {
      reader = new BufferedReader(new FileReader(file));
      String text = null;

      // repeat until all lines is read
      while ((text = reader.readLine()) != null) {
        // Every line, including the last, ends with the platform separator, whatever the file
        // originally used.
        contents.append(text).append(System.getProperty("line.separator"));
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return contents.toString();
  }
}
