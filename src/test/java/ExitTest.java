import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * File > Exit and main's handler of uncaught errors, each in an editor of its own, started by
 * BAFed.main.
 */
@Timeout(120)
class ExitTest {

	/**
	 * The editor's process: quits by the Exit menu item, or breaks the drawing loop with a
	 * selection out of range.
	 */
	public static void main(String[] args) throws Exception {
		new Thread(() -> {
			try {
				BAFed.main(new String[0]);
			} catch (InterruptedException e) {
			}
		}).start();
		Dialogs.await(() -> BAFed.frmBuildArtFiles != null && BAFed.frmBuildArtFiles.isShowing());
		if(args[0].equals("exit")) Dialogs.run(JobsTest.item("Exit")::doClick);
		else BAFed.TouchTo = -1;
		Thread.sleep(60000);
	}

	static Process editor(File dir, String how) throws Exception {
		String java = System.getProperty("java.home")+"/bin/java";
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "ExitTest", how)
				.directory(dir).redirectErrorStream(true).start();
	}

	@Test
	void exitQuitsAndAnUncaughtErrorWritesExceptionTxt(@TempDir File dir) throws Exception {
		assertEquals(0, editor(dir, "exit").waitFor());

		Process crash = editor(dir, "crash");
		String said = new String(crash.getInputStream().readAllBytes());
		assertEquals(1, crash.waitFor());
		File written = new File(dir, "exception.txt");
		assertTrue(said.contains("See "+written.getAbsolutePath()+" file for information!"), said);
		assertTrue(Files.readString(written.toPath()).contains("BAFed.tileView_update"));
	}
}
