package org.valrinor.fairplay2viff;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Vector;

import sfdl.CompilerError;
import sfdl.program.Environment;
import sfdl.types.Type;

/**
 * Compiles an SFDL program into a Python program for VIFF whose players read their inputs from
 * JSON: player id reads player-id-input.json in its working folder, which holds
 * {"name of its type": value of its input}, objects for structs and arrays for arrays.
 */
public class FairPlay2Viff {
	/**
	 * Enters each scalar of the player's input from its JSON file.
	 */
	private static class JsonInputVisitor extends InitVisitor {
		private int _id;
		private String _key;
		private IOutput _out;
		private IBlumPrimeGenerator _blum;

		JsonInputVisitor(int id, String key, IOutput out, IBlumPrimeGenerator blum) {
			super(out);
			_id = id;
			_key = key;
			_out = out;
			_blum = blum;
		}

		private void _input(Type type, String postfix) {
			String path = postfix.substring(postfix.indexOf("['input']") + "['input']".length());
			_out.appendLine(String.format("%1$s = self.runtime.input([%2$d], GF(find_prime(2**%3$d, blum=True)), "
				+ "self.read_input()[\"%4$s\"]%5$s if self.runtime.id == %2$d else None)",
				postfix, _id, _blum.generateBlumPrime(type.getSize()), _key, path));
		}

		@Override
		public void visitInteger(Type type, String postfix) {
			_input(type, postfix);
		}

		@Override
		public void visitBoolean(Type type, String postfix) {
			_input(type, postfix);
		}
	}

	private static class JsonInputVisitorFactory implements IInitInputVisitorFactory {
		/**
		 * The name of each player's type, by player id - 1.
		 */
		private Vector<String> _keys = new Vector<String>();

		JsonInputVisitorFactory(Environment program) throws CompilerError {
			for (Environment.FunctionArg arg : program.getFunction(sfdl.Parser.MAIN_FUNCTION_NAME).getFuncArgs()) {
				boolean players = Util.isArray(arg.type);
				Type type = players ? arg.type.getElementType() : arg.type;
				String key = arg.name;
				for (Map.Entry<String, Type> named : program._types.entrySet()) {
					if (named.getValue() == type) key = named.getKey();
				}
				for (int i = 0; i < (players ? arg.type.getArrayLength() : 1); i++) {
					_keys.add(key);
				}
			}
		}

		public InitVisitor getInputVisitor(int playerId, IOutput out, IBlumPrimeGenerator blum) {
			return new JsonInputVisitor(playerId, _keys.get(playerId - 1), out, blum);
		}

		public void init(IOutput out) {
			out.appendLine("import json");
		}

		public void functions(IOutput out) {
			out.appendLine("");
			out.appendLine("def read_input(self):");
			out.appendLine("    return json.load(open(\"player-%d-input.json\" % self.runtime.id))");
		}
	}

	public StringBuffer compile(Environment program) throws CompilerError {
		return new CodeGenerator(program, new JsonInputVisitorFactory(program)).generate();
	}

	private static final String _USAGE = "<sfdl_file>";

	/**
	 * Writes the program of "a.sfdl" to "a.sfdl.py"; nothing is written when it does not compile.
	 */
	public static void main(String[] args) {
		if (args.length != 1 || args[0].startsWith("--")) {
			System.err.println("Usage: " + _USAGE);
			return;
		}
		try {
			System.out.println("Opening input file: " + args[0]);
			String source = new String(Files.readAllBytes(Paths.get(args[0])));

			System.out.println("Compiling...");
			StringBuffer program = new FairPlay2Viff().compile(SFDLParser.parseSfdl(source));
			System.out.println("Done");

			System.out.println("Writing output file: " + args[0] + ".py");
			PrintStream writer = new PrintStream(new FileOutputStream(args[0] + ".py"));
			writer.print(program);
			writer.close();
			System.out.println("Done");
		} catch (IOException error) {
			System.err.println("IO error occured: " + error);
		} catch (CompilerError error) {
			System.err.println("Compilation error: " + error);
		}
	}
}
