import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows the tile strip's popup menu on the platform's popup trigger. A new PopUpDemo is built
 * each time, since it sets Paste's state only when built.
 */
class PopClickListener extends MouseAdapter {
	public void mousePressed(MouseEvent e) {
		if(e.isPopupTrigger()) doPop(e);
	}

	public void mouseReleased(MouseEvent e) {
		if(e.isPopupTrigger()) doPop(e);
	}

	private void doPop(MouseEvent e) {
		new PopUpDemo().show(e.getComponent(), e.getX(), e.getY());
	}
}
