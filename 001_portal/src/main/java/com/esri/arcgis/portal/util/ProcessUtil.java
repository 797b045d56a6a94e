/*
 * Runs external commands and cleans up recorded processes. generateShellProcessBuilder builds a
 * command line that runs from its own directory, and waitForProcessExec runs it to completion
 * while collecting all of its output into the caller's stream. The pid-file killers read process
 * ids from the portal's pid directory, force each live process down and always remove the file
 * afterwards.
 */
package com.esri.arcgis.portal.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Running external commands and killing the processes named in the pid files.
 */
public class ProcessUtil {

	// dir + cmd followed by args (through cmd /c on Windows), run in dir
	public static ProcessBuilder generateShellProcessBuilder(String dir, String cmd, String[] args) {
		List<String> command = new ArrayList<String>();
		if (OSUtil.isWindows()) {
			command.add("cmd");
			command.add("/c");
		}
		// dir is joined as plain text, so it must end in a separator; e.g. dir /db/bin/ and cmd
		// pg_ctl give /db/bin/pg_ctl.
		command.add(dir + cmd);
		if (args != null) {
			for (String arg : args) {
				command.add(arg);
			}
		}
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.directory(new File(dir));
		return pb;
	}

	// starts the process, copies its output into err and returns its exit code
	public static int waitForProcessExec(ProcessBuilder pb, OutputStream err) throws Exception {
		Process p = pb.start();
		// Closing stdin at once lets a child that reads input see end of file instead of blocking.
		p.getOutputStream().close();
		// stderr is drained in a thread so that neither pipe fills up
		final InputStream errIn = p.getErrorStream();
		final ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
		Thread errReader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					errIn.transferTo(errBuf);
				} catch (IOException e) {
					// the process went away
				}
			}
		});
		errReader.setDaemon(true);
		errReader.start();
		// stdout is copied on this thread until the child closes it, and the reader is joined
		// before errBuf is used, so all of stderr is appended after stdout.
		p.getInputStream().transferTo(err);
		int code = p.waitFor();
		errReader.join();
		errBuf.writeTo(err);
		err.flush();
		return code;
	}

	public static void killProcessesFromPidFiles() {
		// An empty prefix matches every file name, so this kills every recorded process.
		killProcessesFromPidFiles("");
	}

	// kills the process of every pid file whose name starts with name and deletes the file
	public static void killProcessesFromPidFiles(String name) {
		File[] files = new File(PathFinder.getPidDir()).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (!f.isFile() || !f.getName().startsWith(name == null ? "" : name)) {
				continue;
			}
			try {
				String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
				if (!text.isEmpty()) {
					Optional<ProcessHandle> handle = ProcessHandle.of(Long.parseLong(text));
					if (handle.isPresent() && handle.get().isAlive()) {
						handle.get().destroyForcibly();
						// Waits up to ten seconds for the forced kill; a timeout lands in the
						// catch, and the pid file is deleted anyway.
						handle.get().onExit().get(10, TimeUnit.SECONDS);
					}
				}
			} catch (Exception e) {
				// bad file, dead process or a wait that timed out: go on
			}
			f.delete();
		}
	}
}
