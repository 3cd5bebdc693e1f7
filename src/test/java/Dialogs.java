import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Answers the dialogs that a job opens, in order, as a user would: a String is typed into an
 * input dialog (null cancels it), an Integer is the button of a confirm dialog, a Pick chooses a
 * filter and a file in a file chooser. Message dialogs are closed with OK and their texts kept.
 */
class Dialogs {
	record Pick(String filter, File file) {}

	static final List<String> messages = new CopyOnWriteArrayList<>();
	private static final List<Object> answers = Collections.synchronizedList(new ArrayList<>());
	private static final Set<Object> seen = Collections.newSetFromMap(new WeakHashMap<>());
	private static final Set<Object> handled = Collections.newSetFromMap(new WeakHashMap<>());

	static {
		Thread watcher = new Thread(Dialogs::watch);
		watcher.setDaemon(true);
		watcher.start();
	}

	/**
	 * Runs job on the event thread, as a click does, answering its dialogs, and waits for it.
	 */
	static void run(Runnable job, Object... replies) throws Exception {
		answers.addAll(Arrays.asList(replies));
		SwingUtilities.invokeAndWait(job);
		if(!answers.isEmpty()) {
			answers.clear();
			throw new AssertionError("dialogs left unanswered");
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for(int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(20);
		if(!condition.getAsBoolean()) throw new AssertionError("timed out");
	}

	@SuppressWarnings("unchecked")
	static <T> T find(Container root, Class<T> type, Predicate<T> test) {
		for(Component child : root.getComponents()) {
			if(type.isInstance(child) && test.test((T) child)) return (T) child;
			if(child instanceof Container) {
				T found = find((Container) child, type, test);
				if(found != null) return found;
			}
		}
		return null;
	}

	private static void watch() {
		while(true) {
			for(Window window : Window.getWindows()) {
				if(!(window instanceof JDialog) || !window.isShowing()) continue;
				Object pane = find(window, JOptionPane.class, p -> true);
				if(pane == null) pane = find(window, JFileChooser.class, p -> true);
				final Object target = pane;
				// A dialog shown off the event thread enters its modal loop only after it shows, and
				// one closed before that never returns, so it is answered on the next pass.
				if(target != null && !seen.add(target) && handled.add(target)) SwingUtilities.invokeLater(() -> answer(target));
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static Object next() {
		synchronized(answers) {
			return answers.isEmpty() ? null : answers.remove(0);
		}
	}

	private static void answer(Object pane) {
		if(pane instanceof JFileChooser chooser) {
			Pick pick = (Pick) next();
			if(pick == null) {chooser.cancelSelection(); return;}
			for(FileFilter filter : chooser.getChoosableFileFilters())
				if(filter.getDescription().equals(pick.filter())) chooser.setFileFilter(filter);
			chooser.setSelectedFile(pick.file());
			chooser.approveSelection();
			return;
		}
		JOptionPane option = (JOptionPane) pane;
		if(!option.getWantsInput() && option.getOptionType() == JOptionPane.DEFAULT_OPTION) {
			messages.add(String.valueOf(option.getMessage()));
			System.out.println(option.getMessage());
			option.setValue(JOptionPane.OK_OPTION);
			return;
		}
		Object reply = next();
		if(reply instanceof String) option.setInputValue(reply);
		option.setValue(reply instanceof Integer ? reply : reply == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
	}
}
