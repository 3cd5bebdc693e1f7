/*
 * Builds a context menu whose items each forward to a static BAFed action: cut, copy, paste,
 * export, insert after or before, delete and resize. Icons are loaded as classpath resources
 * through BAFed's class. Menu state is fixed at construction, so a new instance is needed to
 * reflect later clipboard changes.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

class PopUpDemo extends JPopupMenu {
	private static final long serialVersionUID = 1L;

	public PopUpDemo() {
	        JMenuItem mntmCut = new JMenuItem("Cut (Clear)");
	        // A leading slash resolves the path from the classpath root rather than relative to
	        // BAFed's package.
	        mntmCut.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/Cut_16x16_JFX.png")));
	        JMenuItem mntmCopy = new JMenuItem("Copy");
	        mntmCopy.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/Copy_16x16_JFX.png")));
	        JMenuItem mntmPaste = new JMenuItem("Paste");
	        mntmPaste.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/Paste_16x16_JFX.png")));
	        // Paste is enabled only when BAFed.c.saveBit is non-null at construction time; a copy
	        // made afterwards does not enable it in this instance.
	        if(BAFed.c.saveBit == null) mntmPaste.setEnabled(false); else mntmPaste.setEnabled(true);
	        mntmCut.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					BAFed.cut();
				}
			});
	        
	        mntmCopy.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					BAFed.copy();
				}
			});
	        
	        mntmPaste.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					BAFed.paste();
				}
			});
	        JMenuItem mntmExport = new JMenuItem("Export picture...");
	        // This icon comes from the JDK's own Swing Metal theme resources, not the
	        // application's Assets folder.
	        mntmExport.setIcon(new ImageIcon(BAFed.class.getResource("/javax/swing/plaf/metal/icons/ocean/maximize.gif")));
	        mntmExport.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					BAFed.export();
				}
			});
	        JMenuItem mntmInsAfter = new JMenuItem("Insert after current");
	        mntmInsAfter.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/sortRight.png")));
	        mntmInsAfter.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					BAFed.insAfter();
				}
			});
	        JMenuItem mntmInsBefore = new JMenuItem("Insert before current");
	        mntmInsBefore.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/sortLeft.png")));
	        mntmInsBefore.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					BAFed.insBefore();
				}
			});
	        JMenuItem mntmDelete = new JMenuItem("Delete");
	        mntmDelete.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/delete_ico.png")));
	        mntmDelete.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					BAFed.delete();
				}
			});
	        JMenuItem mntmResize = new JMenuItem("Resize...");
	        mntmResize.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/resize_ico.png")));
	        mntmResize.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					BAFed.resize();
				}
			});
	        // The add order sets the on-screen order, with the separator splitting the clipboard
	        // items from the picture operations.
	        add(mntmCut);
	        add(mntmCopy);
	        add(mntmPaste);
	        add(new JSeparator());
	        add(mntmExport);
	        add(mntmInsAfter);
	        add(mntmInsBefore);
	        add(mntmDelete);
	        add(mntmResize);
	    }
	}
